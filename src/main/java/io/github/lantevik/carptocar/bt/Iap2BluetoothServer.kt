/*
 * Bluetooth RFCOMM listener for iAP2. start checks the permission and the adapter, opens the
 * server socket and starts a daemon thread running acceptLoop. Each accepted connection is checked
 * against the target device and then gets its own thread running runSession. runSession wraps the
 * socket in an Iap2LinkChannel, publishes it in activeChannel and BtSessionGate.inboundActive, and
 * blocks in the sender session. When the session ends, it clears that shared state only if no
 * newer session has taken it over. stop and detachCurrentSession act from other threads through
 * the volatile fields and the atomic socket reference.
 */
package io.github.lantevik.carptocar.bt

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import io.github.lantevik.carptocar.buick.ConnectionProfilePrefs
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.transport.Iap2LinkChannel
import io.github.lantevik.carptocar.transport.StreamDuplexStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * iAP2 蓝牙 RFCOMM 服务端：以 SDP 名 "iAP2"、UUID
 * 00000000-deca-fade-deca-deafdecacafe 监听，接收端连入后以发送端角色跑 iAP2 会话。
 */
@SuppressLint("MissingPermission")
class Iap2BluetoothServer(
    private val context: Context,
    private val log: (String) -> Unit,
    private val onEndpoint: (Iap2SenderSession.CarPlayEndpoint) -> Unit = {},
    private val onWifiCredentials: (Iap2SenderSession.WifiConfiguration) -> Unit = {},
    private val onEndpointUpdate: (Iap2SenderSession.CarPlayEndpoint) -> Unit = {},
    private val targetProvider: () -> TargetDevicePrefs.Target? = { null },
    /**
     * 当前播放快照源，可为 null。
     */
    private val nowPlayingProvider: (() -> CarPlayNowPlaying?)? = null,
    private val onLinkClosed: () -> Unit = {},
) {

    // Atomic so that stop and the accept thread's failure path cannot both close the socket. An
    // old loop also cannot clear a socket set by a newer start.
    private val serverSocket = AtomicReference<BluetoothServerSocket?>(null)

    // Written by start, stop and the accept thread, and read by the accept loop; volatile makes
    // each change visible across those threads.
    @Volatile
    private var running = false

    /** 当前活跃会话的控制链通道，供 [detachCurrentSession] 断开；无会话为 null。*/
    @Volatile
    private var activeChannel: Iap2LinkChannel? = null

    /** 当前活跃发送端会话，供 [pushNowPlaying] 推送；无会话为 null。*/
    @Volatile
    private var senderSession: Iap2SenderSession? = null

    // This also turns false on its own when accept fails while the server is running.
    val isRunning: Boolean get() = running

    // This does nothing when no session is active.
    fun pushNowPlaying() {
        senderSession?.pushNowPlaying()
    }

    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * 开始监听 RFCOMM 连接，已在运行时直接返回 true。
     *
     * @return 是否监听成功启动
     */
    fun start(): Boolean {
        // Returns true at once, without re-checking the permission or the adapter.
        if (running) return true
        if (!hasPermission()) {
            log("BT: 缺少 BLUETOOTH_CONNECT 权限")
            return false
        }

        // Any exception from the lookup is treated like a missing adapter.
        val adapter = try {
            context.getSystemService(BluetoothManager::class.java)?.adapter
        } catch (_: Exception) {
            null
        }
        if (adapter == null || !adapter.isEnabled) {
            log("BT: 蓝牙不可用或未开启")
            return false
        }

        return try {
            // If listening throws IOException, running stays false and start returns false.
            serverSocket.set(adapter.listenUsingRfcommWithServiceRecord(SDP_NAME, IPHONE_IAP2_UUID))
            running = true
            log("BT: 监听 iAP2，等待接收端回连…")
            // A daemon thread, so a blocked accept does not keep the process alive.
            Thread(::acceptLoop, "iap2-bt-accept").apply { isDaemon = true }.start()
            true
        } catch (e: IOException) {
            log("BT: 监听失败 - ${e.message}")
            false
        }
    }

    /**
     * 接收连接的循环体：每来一个 RFCOMM 连接就另起线程跑一条控制会话。
     */
    private fun acceptLoop() {
        while (running) {
            val server = serverSocket.get() ?: break
            val socket = try {
                // accept blocks until a connection arrives. stop closes the socket, which makes
                // accept throw while running is already false, so no failure is logged.
                server.accept()
            } catch (e: IOException) {
                if (running) log("BT: accept 失败 - ${e.message}")
                // The listener is gone, so a failure while still running stops the server and a
                // later start listens again; after stop() or a newer start this changes nothing.
                if (serverSocket.compareAndSet(server, null)) {
                    running = false
                    runCatching { server.close() }
                }
                break
            }
            // The device name is used only for logging; a SecurityException or a null name becomes
            // "unknown".
            val deviceName = try {
                socket.remoteDevice?.name
            } catch (_: SecurityException) {
                null
            } ?: "unknown"
            // 设备门控：非目标设备的连入直接关闭，除非 BtSessionGate 开启了软放行
            val target = targetProvider()
            val address = try { socket.remoteDevice?.address } catch (_: SecurityException) { null }
            // A connection is rejected only when a target is set, soft fallback is off and the
            // address fails the match. With no target, every device is accepted.
            if (target != null && !BtSessionGate.targetSoftFallback &&
                    !TargetDevicePrefs.matches(target, address)
            ) {
                log("BT: 忽略非目标设备连入 name=$deviceName addr=${address ?: "?"}（当前目标：「${target.name}」）")
                runCatching { socket.close() }
                // After a rejected device the loop keeps listening for the next connection.
                continue
            }
            log("BT: 接收端已连入 name=$deviceName，开始 iAP2 发送端会话")
            // Running sessions on separate threads keeps the loop accepting, so sessions can
            // overlap; runSession's finally block has to check ownership because of this.
            Thread({ runSession(socket) }, "iap2-bt-session").apply { isDaemon = true }.start()
        }
    }

    /**
     * 执行一条完整发送端会话，结束后关闭通道。
     *
     * @param socket RFCOMM 连接
     */
    private fun runSession(socket: BluetoothSocket) {
        // Closing the duplex stream closes the RFCOMM socket.
        val stream = StreamDuplexStream(socket.inputStream, socket.outputStream) {
            runCatching { socket.close() }
        }
        // 会话结束（含异常路径）在 finally 里清理状态。
        val channel = Iap2LinkChannel(stream, "iap2-bt", log)
        // Published before the session starts, so detachCurrentSession can close it while the
        // session is running.
        activeChannel = channel
        BtSessionGate.inboundActive = true
        try {
            // Blocks until the session ends. The lambda stores the live session in senderSession
            // so pushNowPlaying can reach it.
            channel.runSenderSession(
                context,
                SESSION_TIMEOUT_MILLIS,
                log,
                onEndpoint,
                onWifiCredentials,
                onEndpointUpdate,
                nowPlayingProvider,
                { session -> senderSession = session },
                onLinkClosed,
                // 按连接配置决定是否强制 B233
                ConnectionProfilePrefs.get(context).forcesB233,
            )
        } catch (e: IOException) {
            // Only IOException is caught here; other exceptions still run the finally block and
            // then end the thread.
            log("SESSION 失败: ${e.message}")
        } finally {
            // A newer session that started before this one ended owns these fields and the flag.
            if (activeChannel === channel || activeChannel == null) {
                activeChannel = null
                senderSession = null
                BtSessionGate.inboundActive = false
            }
            // The channel is closed even when a newer session owns the shared fields, so an older
            // session's link is always released.
            channel.close()
            log(
                if (BtSessionGate.sessionActive) {
                    "SESSION 结束——接收端已断开 RFCOMM，iAP2 已迁到 WiFi 隧道（无线 CarPlay 正常交接，继续推流；BT 监听仍在，需要时会再连）"
                } else {
                    "SESSION 结束，等待接收端重连（BT 监听仍在运行）"
                },
            )
        }
    }

    /**
     * 单独断开当前控制会话链路，BT 监听保持不动。
     */
    fun detachCurrentSession() {
        // Reading the field once means the null check and the close act on the same channel.
        // Setting it to null lets runSession's finally block also clear senderSession and
        // inboundActive.
        val channel = activeChannel
        if (channel != null) {
            activeChannel = null
            channel.close()
            log("BT: 已主动断开当前控制会话（模拟 tunnel handoff 后的退役）")
        }
    }

    /**
     * 停止监听 RFCOMM 连接。
     */
    fun stop() {
        // running is cleared before the socket is closed, so the accept thread exits without
        // logging the resulting exception.
        running = false
        // getAndSet 保证服务端 socket 只被关闭一次
        serverSocket.getAndSet(null)?.let { runCatching { it.close() } }
        log("BT: 监听已停止")
    }

    companion object {
        /**
         * 监听使用的 SDP UUID。
         */
        val IPHONE_IAP2_UUID: UUID =
            UUID.fromString("00000000-deca-fade-deca-deafdecacafe")

        private const val SDP_NAME = "iAP2"
        /**
         * Passed unchanged to runSenderSession for every session.
         */
        private const val SESSION_TIMEOUT_MILLIS = 60_000L
    }
}
