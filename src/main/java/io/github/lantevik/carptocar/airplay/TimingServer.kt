/*
 * Answers AirPlay timing requests over UDP on a system-chosen port. `start` binds a socket and
 * gives it to a daemon thread running `loop`. `loop` passes each datagram to `buildResponse`,
 * sends any reply back to the sender, and counts the datagrams that get no reply. `stop` clears
 * `running` and closes the socket, which makes the blocked `receive` throw and ends the thread.
 * The counters and the log throttle are touched only by that thread.
 */
package io.github.lantevik.carptocar.airplay

import java.net.DatagramPacket
import java.net.DatagramSocket

/**
 * AirPlay NTP 计时应答服务（UDP）。
 *
 * 收到 32 字节 timesync 请求（第二字节 0xD2）时回送 0xD3 应答，
 * 带回请求里的发送戳与本机时间戳；其他报文只计数不应答。
 */
class TimingServer(private val log: (String) -> Unit = {}) {

    // Null before `start` and after `stop`; `port` reads it.
    private var socket: DatagramSocket? = null

    // Volatile so the loop thread sees the write made in `stop`.
    @Volatile private var running = false

    /** 已应答的 timesync 请求数。 */
    private var syncRequests = 0L

    /** 非 timesync 报文计数，只有前 5 条打日志。 */
    private var unexpected = 0L

    /** timesync 日志前 3 条照打，之后每 30 秒最多一条。 */
    private var lastSyncLogAt = 0L

    // 0 means no socket is bound.
    val port: Int get() = socket?.localPort ?: 0

    fun start(): Boolean {
        // A repeated `start` while running returns true without opening a second socket or thread.
        if (port != 0 && running) return true
        return try {
            // The no-argument constructor binds an ephemeral port, which `port` then reports.
            val s = DatagramSocket().apply { reuseAddress = true }
            socket = s
            running = true
            Thread({ loop(s) }, "airplay-timing").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            log("TIMING: 启动失败 - ${e.message}")
            false
        }
    }

    fun stop() {
        running = false
        socket?.close()
        socket = null
    }

    private fun loop(s: DatagramSocket) {
        // One buffer is reused for every datagram; `receive` cuts anything longer than 256 bytes.
        val buf = ByteArray(256)
        while (running) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                s.receive(packet)
            } catch (e: Exception) {
                return // socket 关闭
            }
            // Copy only the received length, because `buf` still holds bytes from earlier, longer
            // packets.
            val request = buf.copyOfRange(0, packet.length)
            val response = buildResponse(request, nowNanos = System.nanoTime())
            if (response == null) {
                unexpected += 1
                if (unexpected <= 5) {
                    log("TIMING: 收到非 timesync 报文 ${request.size}B（累计 $unexpected）")
                }
                continue
            }
            syncRequests += 1
            // 前 3 条照打，之后每 30 秒最多一条，避免逐包刷屏。
            val now = System.currentTimeMillis()
            // Requests #1 to #3 are always logged; after that a request is logged only if 30 s
            // have passed since the last logged one.
            if (syncRequests <= 3L || now - lastSyncLogAt >= 30_000L) {
                lastSyncLogAt = now
                log("TIMING: timesync 应答 #$syncRequests → ${packet.address.hostAddress}:${packet.port}")
            }
            // Send errors are ignored so that one failed reply does not end the loop.
            try {
                s.send(
                    DatagramPacket(
                        response, response.size,
                        packet.address, packet.port
                    )
                )
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        private const val PACKET_BYTES = 32

        /**
         * 构造计时应答。请求（大端，至少 32 字节）：[0] 高 2 位为版本 2，[1] 为 0xD2，
         * [2..3] 为 7，[24..31] 为发送端 transmit 戳。
         * 应答：0x80 0xD3 0x00 0x07，[8..15] = 请求的 [24..31]，[16..23] 与 [24..31] = 本机戳。
         * [nowNanos] 为本机单调时钟纳秒；不符合的请求返回 null。
         */
        fun buildResponse(request: ByteArray, nowNanos: Long): ByteArray? {
            if (request.size < PACKET_BYTES) return null
            // The top two bits carry the version, so 0x80 gives 2.
            if ((request[0].toInt() and 0xFF) ushr 6 != 2) return null
            if (request[1] != PT_TIMESYNC_REQUEST) return null
            if ((((request[2].toInt() and 0xFF) shl 8) or (request[3].toInt() and 0xFF)) != 7) return null
            val out = ByteArray(PACKET_BYTES)
            out[0] = 0x80.toByte()
            out[1] = PT_TIMESYNC_RESPONSE
            out[2] = 0x00
            out[3] = 0x07
            // Bytes 4..7 of the reply stay zero.
            System.arraycopy(request, 24, out, 8, 8)      // 回送发送端 transmit 戳
            val t23 = ntpFromNanos(nowNanos)              // 本机收到戳 = 发送戳
            System.arraycopy(t23, 0, out, 16, 8)
            System.arraycopy(t23, 0, out, 24, 8)
            return out
        }

        /** 8 字节大端 NTP 戳：秒 uint32 + 1/2^32 秒小数 uint32。 */
        fun ntpFromNanos(nanos: Long): ByteArray {
            val seconds = Math.floorDiv(nanos, 1_000_000_000L)
            // `floorMod` keeps the remainder in 0..999_999_999 even for negative nanos, so
            // shifting it left by 32 stays below Long.MAX_VALUE. For example, 1_500_000_000 ns
            // gives 1 s with a fraction of 2^31, so the bytes are 00 00 00 01 80 00 00 00.
            val subSeconds = (((Math.floorMod(nanos, 1_000_000_000L)) shl 32) / 1_000_000_000L)
            val v = (seconds shl 32) or (subSeconds and 0xFFFF_FFFFL)
            val out = ByteArray(8)
            // Most significant byte first.
            for (i in 0 until 8) out[i] = (v ushr (8 * (7 - i))).toByte()
            return out
        }

        private const val PT_TIMESYNC_REQUEST: Byte = 0xD2.toByte()
        private const val PT_TIMESYNC_RESPONSE: Byte = 0xD3.toByte()
    }
}
