/*
 * Tightens dead-connection detection on a connected Socket. configure turns on SO_KEEPALIVE
 * through the Java API, then uses a ParcelFileDescriptor of the socket so that tune can set the
 * keepalive timing and the user timeout. Any exception is only logged.
 */
package io.github.lantevik.carptocar.net

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants

import java.io.FileDescriptor
import java.net.Socket

/**
 * 给 socket 开启 keepalive 与 TCP_USER_TIMEOUT，使半开的死链在约 20s 内报错。
 * 失败只记日志、不影响连接。
 */
object TcpLiveness {

    private const val TCP_KEEPIDLE = 4                   // IPPROTO_TCP level: 空闲多久开始探测（秒）
    private const val TCP_KEEPINTVL = 5                  // 探测间隔（秒）
    private const val TCP_KEEPCNT = 6                    // 探测多少次无响应判死（次）
    /**
     * With these values, an idle peer that stops answering is declared dead after about 10 + 3×3 =
     * 19 seconds.
     */
    private const val KEEP_IDLE_SECONDS = 10
    private const val KEEP_INTERVAL_SECONDS = 3
    private const val KEEP_COUNT = 3
    private const val USER_TIMEOUT_MILLIS = 20_000

    fun configure(socket: Socket, label: String, log: (String) -> Unit) {
        // This runs separately from the try block, so a failure here does not skip the option
        // tuning below.
        runCatching { socket.keepAlive = true }
        try {
            // fromSocket wraps a duplicate of the descriptor, so closing it in use leaves the
            // socket itself open.
            ParcelFileDescriptor.fromSocket(socket).use { pfd ->
                tune(pfd.fileDescriptor)
            }
            // Logged only after all four options succeed. An exception partway through leaves the
            // earlier options applied.
            log("TCP: $label keepalive 已启用（idle=${KEEP_IDLE_SECONDS}s interval=${KEEP_INTERVAL_SECONDS}s count=${KEEP_COUNT} userTimeout=${USER_TIMEOUT_MILLIS}ms）")
        } catch (e: Exception) {
            // 不因调优失败中断连接，仅记录。
            log("TCP: $label${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun tune(fd: FileDescriptor) {
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPIDLE, KEEP_IDLE_SECONDS)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPINTVL, KEEP_INTERVAL_SECONDS)
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, TCP_KEEPCNT, KEEP_COUNT)
        // TCP_USER_TIMEOUT：发出数据无 ACK 达此上限即判连接死。
        Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, OsConstants.TCP_USER_TIMEOUT, USER_TIMEOUT_MILLIS)
    }
}
