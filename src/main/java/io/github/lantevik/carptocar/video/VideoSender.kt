/*
 * Streams H.264 video to a receiver over a single TCP data port in one of two ways: by encoding
 * whatever is drawn onto a MediaCodec input surface (start), or by forwarding frames that are
 * already encoded as Annex B (startPassthrough, then submitH264). Both paths split Annex B into
 * NAL units and send one config message, an avcC record built from SPS and PPS. After that, each
 * frame goes out as length-prefixed NALs under a 128-byte header, encrypted with the ChaCha or
 * AES-CTR cipher passed in. A drain thread (encoder mode) or a background loop (passthrough) sends
 * keep-alives about once a second, and passthrough also resends the last IDR when input stalls.
 * writeLock stops header and body writes from different threads from interleaving.
 */
package io.github.lantevik.carptocar.video

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import io.github.lantevik.carptocar.airplay.AirPlayCrypto
import io.github.lantevik.carptocar.airplay.BinaryPlist
import io.github.lantevik.carptocar.airplay.StreamFrameCipher
import io.github.lantevik.carptocar.net.TcpLiveness
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class VideoSender(
    private val host: String,
    private val dataPort: Int,
    private val frameCipher: StreamFrameCipher,  // 帧加密方式：ChaCha20-Poly1305 或 AES-128-CTR
    width: Int,
    height: Int,
    private val targetFps: Int = 30,
    private val log: (String) -> Unit,
    private val onEnded: (() -> Unit)? = null,                // 编码推流结束时回调
    // true=保活帧带统计 body（opcode=5）；false=空 body 保活（opcode=2）
    private val keepAliveWithStats: Boolean = false,
    // 返回当前实际画面尺寸，优先用于 VideoConfig 声明的宽高
    private val liveSize: (() -> Pair<Int, Int>)? = null
) {
    /**
     * Odd sizes are rounded down to an even value, so 1081 becomes 1080. These rounded values
     * configure the encoder, and VideoConfig declares them unless liveSize returns a positive
     * size.
     */
    private val width = width / 2 * 2
    private val height = height / 2 * 2
    private var encoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    /**
     * Incremented once per frame under writeLock and turned into the ChaCha nonce. Only
     * reconnectDataPort resets it to zero.
     */
    private var frameCounter = 0L                     // ChaCha 帧 nonce 计数
    @Volatile
    private var cachedCsd: List<ByteArray>? = null
    /**
     * Gate for sendFrameFromNals, which drops every frame until a config has been written. Cleared
     * by reconnect, by source restart and when the SPS changes.
     */
    private var configSent = false
    /**
     * Counts passthrough frames dropped because neither the frame nor cachedCsd had an SPS.
     */
    private var droppedBeforeConfig = 0L
    /**
     * Never reset, so the two diagnostic logs in submitH264 appear at most three times in total
     * over the sender's life.
     */
    private var diagRejects = 0
    /**
     * True only in passthrough mode, where requestKeyFrame does nothing.
     */
    private var passthrough = false
    /**
     * Held for each whole message (header plus payload) by the drain, keep-alive and submit
     * threads, and also around the state reset in reconnectDataPort.
     */
    private val writeLock = Any()
    private val running = AtomicBoolean(false)
    @Volatile
    private var framesSent = 0L
    /**
     * Exists only when the cipher is AES-CTR and is null for ChaCha. One instance serves every
     * frame this sender writes.
     */
    private val aesStream = (frameCipher as? StreamFrameCipher.AesCtr)?.let {
        AirPlayCrypto.Aes128CtrStream(it.key, it.iv)
    }

    // 保活（流量）统计窗口
    private var lastKeepAliveAt = 0L
    /**
     * Frame and byte totals since the last keep-alive. maybeSendKeepAlive turns them into rates
     * and zeroes them.
     */
    private var framesSinceKeepAlive = 0
    private var bytesSinceKeepAlive = 0L
    /**
     * Used only to thin out keep-alive logging.
     */
    private var keepAliveCount = 0L

    fun isRunning(): Boolean = running.get()
    /**
     * Counts frames actually written in either mode. stop does not reset it.
     */
    val framesSentTotal: Long get() = framesSent

    // 预热：先建数据口连接，编码器在 RECORD 后再启动
    fun openDataPort(): Boolean {
        // Returns true at once when a socket exists and was not closed locally. Socket.isClosed
        // does not notice a peer hang-up, so a dropped link still passes this check.
        val existing = socket
        if (existing != null && !existing.isClosed) return true
        return try {
            val s = Socket()
            // Uses a 5 s connect timeout. Any failure returns false without retrying, unlike
            // reconnectDataPort.
            s.connect(InetSocketAddress(host, dataPort), 5000)
            s.tcpNoDelay = true
            TcpLiveness.configure(s, "视频数据口", log)
            socket = s
            log("VIDEO: 数据端口已连通 $host:$dataPort（等 RECORD 后启动编码器）")
            true
        } catch (e: Exception) {
            log("VIDEO: 数据端口连接失败 - ${e.message}")
            false
        }
    }

    // 数据口断开时用同一地址重连，不重启推流；重置配置状态，使重连后重发 VideoConfig，并等下一个 IDR
    @Volatile
    private var reconnecting = false

    /**
     * Called only from submitH264's catch. It closes the old socket and, under writeLock, clears
     * config state, the nonce counter and the cached IDR, so nothing from before the break is
     * replayed. It then tries to connect while running stays true. Returns true on the first
     * connect; on false the caller stops the sender.
     */
    private fun reconnectDataPort(): Boolean {
        // While this is true the passthrough keep-alive loop idles instead of writing. The finally
        // block clears it on every exit path.
        reconnecting = true
        try {
            runCatching { socket?.close() }
            socket = null
            synchronized(writeLock) {
                configSent = false
                frameCounter = 0L
                lastIdrNals = null          // 重连后需收到新 IDR 才续播
                awaitingKeyFrameAfterRestart = true  // 重连后先丢弃非 IDR 帧
                droppedBeforeRestartKey = 0L
            }
            var attempt = 0
            // With 3 attempts, a 2 s timeout and a 500 ms gap after each failure, a total outage
            // blocks the submitting thread for about 3×2 + 3×0.5 = 7.5 s.
            while (running.get() && attempt < DATA_RECONNECT_ATTEMPTS) {
                attempt++
                try {
                    val s = Socket()
                    s.connect(InetSocketAddress(host, dataPort), 2000)
                    s.tcpNoDelay = true
                    TcpLiveness.configure(s, "视频数据口(重连)", log)
                    socket = s
                    log("VIDEO: 视频通道已重连（第 $attempt 次）——重发 VideoConfig，等下一个 IDR")
                    return true
                } catch (e: Exception) {
                    log("VIDEO: 视频通道重连失败（第 $attempt 次）- ${e.message}")
                    // An interrupt restores the thread's interrupt flag and gives up at once
                    // instead of retrying.
                    try { Thread.sleep(DATA_RECONNECT_GAP_MS) } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt(); return false
                    }
                }
            }
            return false
        } finally {
            reconnecting = false
        }
    }
    /**
     * Volatile because the submitting thread replaces it during reconnect while the keep-alive and
     * drain threads read it.
     */
    @Volatile
    private var socket: Socket? = null
    /**
     * Encoder mode. It connects if needed, creates an AVC encoder fed from a Surface, hands that
     * surface to onSurfaceReady, and then starts the daemon drain thread. Returns true if already
     * running; any exception runs stop and returns false.
     */
    fun start(onSurfaceReady: (Surface) -> Unit): Boolean {
        if (running.get()) return true
        return try {
            // 数据口已由 openDataPort() 预热连上；兜底情况（未预热）在此补连
            if (!openDataPort()) { stop(); return false }
            // 码率随分辨率/帧率缩放
            val bitrate = ((width.toLong() * height * 6).toInt()
                .coerceIn(2_000_000, 10_000_000) * (if (targetFps >= 60) 1.5f else 1f))
                .toInt().coerceAtMost(15_000_000)
            // The bitrate above is width×height×6 clamped to 2–10 Mbps, raised ×1.5 at 60 fps or
            // more, and capped at 15 Mbps. For example, 1280×720 gives 5,529,600 at 30 fps and
            // 8,294,400 at 60 fps, while 1920×1080 clamps to 10,000,000 and becomes 15,000,000 at
            // 60 fps.
            log("VIDEO: 启动编码器 ${width}x$height@$targetFps ${bitrate / 1_000_000}Mbps（端口已连通）")
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                setInteger(MediaFormat.KEY_FRAME_RATE, targetFps)
                // An interval of 1 asks the encoder for a key frame about every second.
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }
            // Held at once, so stop() releases it even when configure or the input surface fails.
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).also { encoder = it }
            // MediaCodec requires this order: configure, then createInputSurface, then start.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = codec.createInputSurface()
            codec.start()
            inputSurface = surface
            // running is set only after the codec has started, and the keep-alive clock starts
            // now, so the first keep-alive goes out about a second later.
            running.set(true)
            lastKeepAliveAt = SystemClock.uptimeMillis()
            // Runs on the caller's thread before the drain thread exists. An exception here
            // reaches the catch, which releases the encoder and socket.
            onSurfaceReady(surface)
            Thread({ drainEncoder() }, "video-drain").apply { isDaemon = true; start() }
            true
        } catch (e: Exception) {
            log("VIDEO: 启动失败 - ${e.message}")
            stop()
            false
        }
    }

    /**
     * Each release is wrapped in runCatching and nulled, so repeated calls from failure paths, the
     * drain thread's finally block or the keep-alive loop do nothing more. Clearing running ends
     * both background loops at their next check.
     */
    fun stop() {
        running.set(false)
        passthrough = false
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        encoder = null
        runCatching { inputSurface?.release() }
        inputSurface = null
        runCatching { socket?.close() }
        socket = null
    }

    // ---- 直通模式：外部已编好的 H.264（AnnexB），跳过重编码 ----
    // AirPlay 视频帧体 = 4 字节长度前缀的 NAL 序列；缓存最近的 IDR，供空闲时重发。
    @Volatile private var lastIdrNals: List<ByteArray>? = null
    /**
     * Uptime of the last frame submitH264 sent. Zero means none yet, which disables idle resend.
     */
    @Volatile private var lastFrameAtMs: Long = 0L
    /**
     * Read and written only by the passthrough keep-alive thread.
     */
    private var lastIdleResendAt: Long = 0L
    private var idleResendCount: Long = 0L
    @Volatile private var suppressFrameLog: Boolean = false   // 空闲重发期间抑制"帧已发送"日志

    // 源重启后须等新 IDR，再重发 VideoConfig 并继续送帧
    @Volatile private var awaitingKeyFrameAfterRestart = false
    // 源重启标记：重置配置状态，之后丢弃非关键帧，直到新 IDR 到来时重发 VideoConfig
    fun onSourceRestart(reason: String) {
        // Does nothing when the sender is not running. It leaves the socket and frameCounter alone
        // and only gates submitH264 until a frame with an IDR arrives. Because configSent becomes
        // false, an idle resend of the old IDR during the wait is dropped by sendFrameFromNals.
        if (!running.get()) return
        configSent = false
        awaitingKeyFrameAfterRestart = true
        droppedBeforeRestartKey = 0L
        lastFrameAtMs = SystemClock.uptimeMillis()   // 重启期从此刻起算停滞宽限
        log("VIDEO: 检测到 CarLife 源重启（$reason）——重置配置、等待新 IDR（帧计数保持，nonce 不复用）")
    }
    // 预置缓存的 SPS/PPS：IDR 不携带 SPS/PPS 时用它重发 VideoConfig；已有缓存时不覆盖
    fun seedCsd(annexB: ByteArray) {
        // Only takes effect when the cache is empty, and only if the input holds both an SPS and a
        // PPS. startPassthrough clears the cache, so seeding must come after it to last.
        if (cachedCsd != null) return
        val nals = splitAnnexB(annexB)
        // The NAL type is the low 5 bits of the first byte: 0x67 & 0x1f = 7 (SPS), 0x68 gives 8
        // (PPS), and 0x65 gives 5 (IDR).
        val sps = nals.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 7 } ?: return
        val pps = nals.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 8 } ?: return
        cachedCsd = listOf(sps, pps)
        log("VIDEO: 已用缓存 SPS/PPS 预置 csd（${sps.size}B/${pps.size}B）")
    }
    // 源重启后丢弃的非 IDR 帧计数（诊断用）
    private var droppedBeforeRestartKey = 0L

    /**
     * Passthrough mode opens only the data port, with no encoder. It resets every per-session
     * cache, so the first submitted frame must carry an SPS, or seedCsd must be called, before
     * anything is sent. onEnded is invoked only from the encoder drain thread, so this mode ends
     * without that callback.
     */
    fun startPassthrough(): Boolean {
        if (running.get()) return true
        if (!openDataPort()) return false
        passthrough = true
        running.set(true)
        lastKeepAliveAt = SystemClock.uptimeMillis()
        lastIdrNals = null
        lastFrameAtMs = 0L
        lastIdleResendAt = 0L
        idleResendCount = 0L
        cachedCsd = null                // 新投影会话重置缓存，避免跨会话 csd 串号
        sentSps = null                  // SPS 变化检测重置
        configSent = false
        awaitingKeyFrameAfterRestart = false
        droppedBeforeRestartKey = 0L
        log("VIDEO: 直通模式启动（外部 H.264，跳过重编码）${width}x$height")
        // 直通模式没有编码器 drain 循环，保活与空闲重发由独立线程周期执行
        Thread({ passthroughKeepAliveLoop() }, "video-passthrough-ka").apply { isDaemon = true; start() }
        return true
    }

    /**
     * Every 200 ms this sends a keep-alive if one is due and resends the idle IDR if one is due.
     * Any exception, including a write failure or an interrupt, stops the whole sender rather than
     * reconnecting.
     */
    private fun passthroughKeepAliveLoop() {
        try {
            while (running.get()) {
                if (reconnecting) { Thread.sleep(100); continue }
                // getOutputStream throws on a closed socket, which lands in the catch below.
                val out = socket?.getOutputStream()
                if (out == null) { Thread.sleep(200); continue }
                maybeSendKeepAlive(out)
                maybeResendIdleFrame(out)
                Thread.sleep(200)
            }
        } catch (e: Exception) {
            log("VIDEO: 直通 keepAlive 中止 - ${e.message}")
            stop()
            log("VIDEO: 直通通道已失效——等待车机重新建立会话")
        }
    }

    // 超过 1.5s 没有新帧时重发最后一个 IDR，两次重发间隔不小于 2s
    private fun maybeResendIdleFrame(out: OutputStream) {
        // Example: the last frame was at 10,000 ms and the loop runs at 11,600 ms. The gap of
        // 1,600 is at least 1,500 and lastIdleResendAt is 0, so the IDR is resent. While no new
        // frames arrive, the next resend comes no earlier than 13,600 ms.
        val idr = lastIdrNals ?: return
        val now = SystemClock.uptimeMillis()
        if (lastFrameAtMs != 0L && now - lastFrameAtMs >= IDLE_RESEND_AFTER_MS && now - lastIdleResendAt >= IDLE_RESEND_INTERVAL_MS) {
            lastIdleResendAt = now
            // The resend passes keyFrame=true, which would otherwise log on every resend.
            suppressFrameLog = true
            try {
                sendFrameFromNals(idr, true, out)
                idleResendCount++
                if (idleResendCount == 1L || idleResendCount % 30L == 0L) {
                    log("VIDEO: 已 ${(now - lastFrameAtMs) / 1000}s 没有新画面——重发最后一个 IDR 维持车机连接（第 $idleResendCount 次）")
                }
            } catch (e: Exception) {
                log("VIDEO: 空闲保活重发失败 - ${e.message}")
            } finally {
                suppressFrameLog = false
            }
        }
    }

    // 上次发送 VideoConfig 时的 SPS NAL（不含起始码），供 SPS 变化检测用
    @Volatile private var sentSps: ByteArray? = null

    // 推一帧外部已编码的 H.264（AnnexB）。返回 false=端口不可用/丢帧/发送失败。
    fun submitH264(data: ByteArray, keyFrame: Boolean): Boolean {
        if (!running.get()) return false
        // With no socket (not started, or in the middle of a reconnect) the frame is lost and
        // false is returned.
        val out = try { socket?.getOutputStream() } catch (_: Exception) { null } ?: return false
        return try {
            val nalUnits = splitAnnexB(data)
            if (nalUnits.isEmpty()) {
                if (diagRejects < 3) { diagRejects++; log("VIDEO: 直通丢帧——NAL 拆分结果为空 size=${data.size}") }
                return false
            }
            val hasSps = nalUnits.any { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 7 }
            val hasIdr = nalUnits.any { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 5 }
            // 源重启或重连后：跳过非关键帧，直到新 IDR 到来
            if (awaitingKeyFrameAfterRestart) {
                // While waiting, every frame without a type-5 NAL is dropped whatever its keyFrame
                // flag says. Restart and reconnect also clear configSent, so the config step below
                // then runs for this same IDR frame.
                if (!hasIdr) {
                    droppedBeforeRestartKey++
                    if (droppedBeforeRestartKey == 1L || droppedBeforeRestartKey % 30L == 0L) {
                        log("VIDEO: 源重启后等新 IDR——已跳过 $droppedBeforeRestartKey 个非关键帧")
                    }
                    return false
                }
                awaitingKeyFrameAfterRestart = false
                log("VIDEO: 源重启后收到新 IDR——恢复送帧（重发 VideoConfig）")
            }
            // 仅 SPS 真正变化才重发配置，不在每个 IDR 都重发
            if (configSent && hasSps && !spsMatchesSent(nalUnits)) {
                log("VIDEO: 检测到 SPS 变化——重发 VideoConfig（分辨率/档位已变）")
                configSent = false
            }
            // If the frame has an SPS, it supplies the config. Otherwise cachedCsd is used, and
            // with neither the frame is counted and dropped.
            if (!configSent) {
                if (diagRejects < 3) {
                    diagRejects++
                    log("VIDEO: 等 SPS 中——本帧 NAL 类型=" + nalUnits.joinToString(",") { (it[0].toInt() and 0x1f).toString() } + (" hasSps=$hasSps"))
                }
                // When the frame has an SPS but no PPS, sendConfigFromNals returns without
                // sending. configSent then stays false, and sendFrameFromNals below drops the
                // frame.
                if (hasSps) sendConfigFromNals(nalUnits, out)
                else {
                    val csd = cachedCsd ?: run { droppedBeforeConfig++; return false }
                    log("VIDEO: 新 IDR 未携带 SPS/PPS——用缓存 csd 重发 VideoConfig")
                    sendConfigFromNals(csd, out)
                }
            }
            sendFrameFromNals(nalUnits, keyFrame, out)
            lastFrameAtMs = SystemClock.uptimeMillis()              // 空闲保活计时
            // sendConfigFromNals cleared lastIdrNals, so the IDR cached here is the first one sent
            // under the current config.
            if (keyFrame || hasIdr) lastIdrNals = nalUnits    // 缓存最新 IDR，供空闲重发
            true
        } catch (e: Exception) {
            log("VIDEO: 直通送帧失败 - ${e.message}")
            if (reconnectDataPort()) false else { stop(); false }  // 重连成功=不 stop；失败=stop
        }
    }

    /**
     * Asks the running encoder for a sync frame. Returns false when there is no encoder, i.e.
     * before start or after stop.
     */
    fun requestKeyFrame(): Boolean {
        if (passthrough) return true     // 直通帧由外部编码器产出，关键帧节奏不由这里控制
        val codec = encoder ?: return false
        return try {
            val params = Bundle()
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            codec.setParameters(params)
            true
        } catch (e: Exception) {
            log("VIDEO: 请求关键帧失败 - ${e.message}")
            false
        }
    }

    /**
     * Runs on the video-drain thread and takes the output stream once. There is no reconnect in
     * this mode: any write failure ends the loop, and the finally block runs stop and then
     * onEnded.
     */
    private fun drainEncoder() {
        val codec = encoder ?: return
        val initialSocket = socket ?: return
        val initialOut = initialSocket.getOutputStream() ?: return
        val info = MediaCodec.BufferInfo()
        try {
            while (running.get()) {
                val index = try {
                    // The timeout is in microseconds: 10,000 µs is 10 ms, so the keep-alive check
                    // runs at least that often while the encoder is idle.
                    codec.dequeueOutputBuffer(info, 10000L)
                } catch (e: Exception) {
                    // 编码器状态异常时终止推流
                    log("VIDEO: 编码器取帧异常，停止推流 - ${e.message}")
                    break
                }
                when {
                    // Other negative codes, such as a format change, match no branch and are
                    // ignored. SPS/PPS arrive as a buffer flagged CODEC_CONFIG.
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> maybeSendKeepAlive(initialOut)
                    index >= 0 -> {
                        val buffer = codec.getOutputBuffer(index)
                        if (buffer != null) {
                            val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                            if (isConfig) sendVideoConfig(buffer, info.size, initialOut)
                            else if (info.size > 0) {
                                val isKeyFrame = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                                sendVideoFrame(buffer, info.size, isKeyFrame, initialOut)
                            }
                            // Released only after its bytes have been copied out and sent.
                            codec.releaseOutputBuffer(index, false)
                            maybeSendKeepAlive(initialOut)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            log("VIDEO: 推流中止 - ${e.message}（等待接收端恢复后重连）")
        } finally {
            // 推流结束：停止并通知调用方
            stop()
            // Runs after stop. An exception thrown by the callback is swallowed.
            runCatching { onEnded?.invoke() }
        }
    }

    // 每秒一次保活帧，可带推流统计（txUsageAvg 为实测 B/s）
    private fun maybeSendKeepAlive(out: OutputStream) {
        if (!running.get()) return
        val now = SystemClock.uptimeMillis()
        if (now - lastKeepAliveAt < KEEPALIVE_INTERVAL_MS) return
        // Example: 1,250 ms since the last keep-alive, 30 frames and 600,000 bytes give elapsedNs
        // = 1.25e9, fps = 24 and 480,000 B/s.
        val elapsedNs = (now - lastKeepAliveAt).coerceAtLeast(1L) * 1_000_000.0
        val frames = framesSinceKeepAlive
        val bytes = bytesSinceKeepAlive
        val fps = (frames * 1_000_000_000.0 / elapsedNs).toInt()
        framesSinceKeepAlive = 0
        bytesSinceKeepAlive = 0
        lastKeepAliveAt = now
        keepAliveCount++
        val keepAlive = buildKeepAliveFrame(
            withStats = keepAliveWithStats,
            frames = frames,
            bytesPerSecond = bytes * 1_000_000_000.0 / elapsedNs,
            framesPerSecond = fps
        )
        // writeLock 保护，避免与帧数据交错写入
        synchronized(writeLock) { out.write(keepAlive); out.flush() }
        // Logs the first three keep-alives and then every 30th.
        if (keepAliveCount <= 3 || keepAliveCount % 30L == 0L) {
            val op = if (keepAliveWithStats) OP_KEEP_ALIVE_WITH_BODY else OP_KEEP_ALIVE
            log("VIDEO: keepAlive #$keepAliveCount opcode=$op body=${keepAlive.size - HEADER_LEN}B fps=$fps")
        }
    }


    /**
     * Copies the codec-config bytes and splits them as Annex B into SPS and PPS before building
     * the config.
     */
    private fun sendVideoConfig(avccBuffer: ByteBuffer, size: Int, out: OutputStream) {
        val avcc = ByteArray(size)
        avccBuffer.get(avcc)
        sendConfigFromNals(splitAnnexB(avcc), out)
    }

    /**
     * Returns true when the list has no SPS to compare. Returns false when nothing has been sent
     * yet or the bytes differ.
     */
    private fun spsMatchesSent(nalUnits: List<ByteArray>): Boolean {
        val sps = nalUnits.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 7 } ?: return true
        return sentSps?.contentEquals(sps) == true
    }

    /**
     * Before writing, it updates cachedCsd and sentSps and clears lastIdrNals, so those changes
     * hold even if the write throws. Without both SPS and PPS it only logs, and configSent stays
     * false.
     */
    private fun sendConfigFromNals(nalUnits: List<ByteArray>, out: OutputStream) {
        val sps = nalUnits.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 7 }
        val pps = nalUnits.firstOrNull { it.isNotEmpty() && (it[0].toInt() and 0x1f) == 8 }
        if (sps == null || pps == null) {
            log("VIDEO: csd 缺少 SPS/PPS（${nalUnits.size} 个 NAL），跳过 config")
            return
        }
        cachedCsd = listOf(sps, pps)            // 缓存 csd 供源重启后重发
        sentSps = sps.copyOf()                           // SPS 变化检测基准
        lastIdrNals = null                               // SPS 变了旧 IDR 不能再续播，等新 IDR
        // 声明宽高：优先 liveSize，其次构造时的宽高，两者无效时才退回 SPS 解析值
        val live = liveSize?.invoke()
        val spsSize = parseSpsDimensions(sps)
        // SPS 解析尺寸的合理范围，仅影响诊断日志
        val spsSane = spsSize != null &&
            spsSize.first in 320..4096 && spsSize.second in 180..2304
        // Example: if liveSize returns (1920,1080), that size is declared. With no liveSize and a
        // width of 1280, 1280 is declared. The SPS value is used only when the stored width is 0
        // or less, e.g. a constructor width of 1 rounds to 0.
        val dataWidth = if (live != null && live.first > 0) live.first
            else if (width <= 0 && spsSize != null) spsSize.first else width
        val dataHeight = if (live != null && live.second > 0) live.second
            else if (height <= 0 && spsSize != null) spsSize.second else height
        // For example, an uncropped SPS of 1920×1088 against a declared 1080 logs the SPS bytes as
        // a diagnostic.
        if (spsSize != null && (spsSize.first != dataWidth || spsSize.second != dataHeight)) {
            val sane = if (spsSane) "宏块对齐值，仅诊断" else "不合理已忽略"
            log("VIDEO: SPS 解析 ${spsSize.first}x${spsSize.second}（$sane），VideoConfig 声明 ${dataWidth}x${dataHeight}\n  ↳ SPS ${sps.size}B=${sps.joinToString(" ") { "%02x".format(it) }}")
        }
        // avcC record: version 1; profile, compatibility and level copied from SPS bytes 1–3; 0xFF
        // declares 4-byte NAL lengths, matching the frame body prefixes; then one SPS and one PPS,
        // each with a 16-bit big-endian length. Needs an SPS of at least 4 bytes.
        val avcc = run {
            val out = ByteArrayOutputStream(sps.size + pps.size + 8)
            out.write(1)                       // configurationVersion
            out.write(sps[1].toInt())          // AVCProfileIndication
            out.write(sps[2].toInt())          // profile_compatibility
            out.write(sps[3].toInt())          // AVCLevelIndication
            out.write(0xFF)                    // 111111 + NAL 长度字段 4 字节
            out.write(0xE1)                    // 111 + 1 个 SPS
            out.write((sps.size ushr 8) and 0xFF); out.write(sps.size and 0xFF); out.write(sps)
            out.write(1)                       // 1 个 PPS
            out.write((pps.size ushr 8) and 0xFF); out.write(pps.size and 0xFF); out.write(pps)
            out.toByteArray()
        }
        val config = buildVideoConfigHeader(avcc.size, dataWidth, dataHeight)
        synchronized(writeLock) {
            out.write(config)
            out.write(avcc)
            out.flush()
            // Set inside the lock after the flush, so no frame can be written ahead of its config.
            configSent = true
        }
        // config[6] is the flag byte that buildVideoConfigHeader sets.
        log("VIDEO: ✓ VideoConfig 已发送 avcC=${avcc.size}B（SPS ${sps.size}B/PPS ${pps.size}B，profile=${sps[1].toInt() and 0xff} level=${sps[3].toInt() and 0xff} flags=0x${"%02x".format(config[6].toInt() and 0xff)} ${dataWidth}x$dataHeight）\n  ↳ 头部前 24 字节=${config.take(24).joinToString(" ") { "%02x".format(it) }}")
    }

    /**
     * Bit reader over the SPS RBSP, used only to fill in a missing declared size and for
     * diagnostics. Returns null for fewer than 8 bytes or for any read past the end, since require
     * throws and the catch returns null.
     */
    private fun parseSpsDimensions(sps: ByteArray): Pair<Int, Int>? {
        if (sps.size < 8) return null
        try {
            // 去掉防竞争字节（00 00 03 → 00 00）
            val rbytes = ArrayList<Byte>(sps.size)
            var zeroRun = 0
            // Starts at byte 1 to skip the NAL header. In 00 00 03 xx the 03 is dropped.
            for (i in 1 until sps.size) {
                val cur = sps[i].toInt() and 0xff
                if (zeroRun >= 2 && cur == 0x03) { zeroRun = 0; continue }
                rbytes.add(cur.toByte()); zeroRun = if (cur == 0) zeroRun + 1 else 0
            }
            val rbsp = rbytes.toByteArray(); val totalBits = rbsp.size * 8; var p = intArrayOf(0)
            fun bit(): Int { require(p[0] < totalBits) { "SPS 越界" }; val b = (rbsp[p[0] / 8].toInt() ushr (7 - p[0] % 8)) and 1; p[0]++; return b }
            fun bits(n: Int): Int { var v = 0; repeat(n) { v = (v shl 1) or bit() }; return v }
            // Exp-Golomb: for bits 00111, z=2 and s=0b11=3, giving (1<<2)−1+3 = 6.
            fun ue(): Int { var z = 0; while (bit() == 0) z++; var s = 0; repeat(z) { s = (s shl 1) or bit() }; return (1 shl z) - 1 + s }
            // Maps 0,1,2,3,4 to 0,1,−1,2,−2.
            fun se(): Int { val v = ue(); return if (v % 2 == 0) -(v + 1) / 2 else (v + 1) / 2 }
            val profileIdc = bits(8); bits(8); bits(8); ue() // profile/constraints/level/spsId
            // For these profile_idc values the SPS carries chroma_format_idc, the separate-plane
            // flag (when chroma is 3), two bit depths, a flag and optional scaling lists. The
            // lists come 8 or 12 at a time, 16 entries for the first six and 64 for the rest.
            if (profileIdc in intArrayOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
                val chroma = ue(); if (chroma == 3) bit(); ue(); ue(); bit()
                if (bit() == 1) for (i in 0 until if (chroma != 3) 8 else 12) if (bit() == 1) { // scaling list
                    var last = 8; var next = 8; val size = if (i < 6) 16 else 64
                    for (j in 0 until size) { if (next != 0) next = (last + se() + 256) % 256; if (next != 0) last = next }
                }
            }
            ue() // log2_max_frame_num
            val picOrderCntType = ue() // pic_order_cnt_type
            // Type 2 has no further fields here.
            when (picOrderCntType) {
                0 -> ue() // log2_max_pic_order_cnt_lsb_minus4
                // delta_pic_order_always_zero_flag / offset_for_non_ref_pic / offset_for_top_to_bottom_field / offset_for_ref_frame
                1 -> {
                    bit(); se(); se()
                    val cycle = ue()
                    require(cycle in 0 until 256) { "num_ref_frames 异常 $cycle" }
                    repeat(cycle) { se() }
                }
            }
            ue() // num_ref_frames
            bit() // gaps flag
            // pic_width_in_mbs_minus1 and pic_height_in_map_units_minus1.
            val mbW = ue() + 1; val mbH = ue() + 1
            // frame_mbs_only_flag, then mb_adaptive_frame_field_flag only when it is 0, then
            // direct_8x8_inference_flag.
            val frameOnly = bit(); if (frameOnly == 0) bit(); bit()
            // Example: 120×68 macroblocks with frame_mbs_only give 1920×1088. A bottom crop of 4
            // then removes 8 rows, leaving 1080. The crop unit of 2 matches 4:2:0.
            var w = mbW * 16; var h = mbH * 16 * (if (frameOnly == 1) 1 else 2)
            if (bit() == 1) { w -= (ue() + ue()) * 2; h -= (ue() + ue()) * 2 * (if (frameOnly == 1) 1 else 2) }
            return w to h
        } catch (_: Throwable) { return null }
    }

    /**
     * Copies the encoder's Annex B output and sends it through the same path as passthrough
     * frames.
     */
    private fun sendVideoFrame(frameBuffer: ByteBuffer, size: Int, keyFrame: Boolean, out: OutputStream) {
        val annexb = ByteArray(size)
        frameBuffer.get(annexb)
        sendFrameFromNals(splitAnnexB(annexb), keyFrame, out)
    }

    /**
     * Each NAL gets a 4-byte big-endian length, so NALs of 10 and 2,000 bytes make a 2,018-byte
     * body. The header and counter are made inside the lock, so timestamps and nonces follow write
     * order. ChaCha seals the body with the header as associated data; AES-CTR output keeps the
     * body length.
     */
    private fun sendFrameFromNals(nalUnits: List<ByteArray>, keyFrame: Boolean, out: OutputStream) {
        if (!configSent) {
            log("VIDEO: 丢弃一帧（config 尚未发送）")
            return
        }
        // Returns before the counter or statistics change.
        if (nalUnits.isEmpty()) return
        // 帧体：原始 NAL 逐个加 4 字节大端长度前缀拼接，可含 SPS/PPS
        val plainSize = nalUnits.sumOf { it.size + 4 }
        val body = ByteArrayOutputStream(plainSize).apply {
            for (nal in nalUnits) {
                write((nal.size ushr 24) and 0xFF)
                write((nal.size ushr 16) and 0xFF)
                write((nal.size ushr 8) and 0xFF)
                write(nal.size and 0xFF)
                write(nal)
            }
        }.toByteArray()
        synchronized(writeLock) {
            // ChaCha 帧长度含 16 字节认证标签，头部作为附加认证数据
            val header = buildHeader(OP_FRAME, if (frameCipher is StreamFrameCipher.ChaCha) body.size + TAG_SIZE else body.size)
            val payload = when (val cipher = frameCipher) {
                is StreamFrameCipher.ChaCha ->
                    AirPlayCrypto.chachaSeal(cipher.key, AirPlayCrypto.nonce64(frameCounter), body, header)
                is StreamFrameCipher.AesCtr -> {
                    // CTR 流式加密，密文与明文等长
                    val ct = body.copyOf(); aesStream?.applyKeystream(ct)
                    ct
                }
            }
            frameCounter++
            out.write(header); out.write(payload); out.flush()
        }
        framesSent++
        framesSinceKeepAlive++
        bytesSinceKeepAlive += body.size
        if (!suppressFrameLog && (keyFrame || framesSent <= 3 || framesSent % 150L == 0L)) {
            log("VIDEO: 帧 #$framesSent ${body.size}B${if (keyFrame) " (key)" else ""} 已发送")
        }
    }

    /**
     * 128 bytes: body length little-endian in bytes 0–3, opcode in byte 4, timestamp in bytes
     * 8–15, the rest zero. Example: nanoTime 5,250,000,000 gives seconds 5 and fraction 0.25×2³² =
     * 0x40000000, so ts64 = 0x0000000540000000.
     */
    private fun buildHeader(opcode: Int, bodyLength: Int): ByteArray {
        val header = ByteArray(HEADER_LEN)
        header[0] = (bodyLength and 0xFF).toByte()
        header[1] = ((bodyLength ushr 8) and 0xFF).toByte()
        header[2] = ((bodyLength ushr 16) and 0xFF).toByte()
        header[3] = ((bodyLength ushr 24) and 0xFF).toByte()
        header[4] = opcode.toByte()
        // 时间戳：高 32 位为秒，低 32 位为秒的小数部分，小端写入第 8..15 字节
        val ntp = System.nanoTime()
        val ts64 = ((ntp / 1_000_000_000L) shl 32) or (((ntp % 1_000_000_000L) shl 32) / 1_000_000_000L)
        for (i in 0 until 8) header[8 + i] = ((ts64 ushr (i * 8)) and 0xFF).toByte()
        return header
    }

    // 写一条完整消息（128 字节头 + body）
    private fun writeMessage(opcode: Int, body: ByteArray, declaredLength: Int, out: OutputStream) {
        synchronized(writeLock) {
            out.write(buildHeader(opcode, declaredLength))
            out.write(body)
            out.flush()
        }
    }

    /**
     * Finds 00 00 01 and 00 00 00 01 start codes, and each NAL runs to the next start code.
     * Example: 00 00 00 01 67 AA 00 00 01 68 BB gives [67 AA] and [68 BB]. Bytes before the first
     * start code are dropped, and input with no start code is returned whole as one unit.
     */
    private fun splitAnnexB(bytes: ByteArray): List<ByteArray> {
        val result = ArrayList<ByteArray>()
        val starts = ArrayList<Int>()
        var i = 0
        while (i + 3 < bytes.size) {
            if (bytes[i].toInt() == 0 && bytes[i + 1].toInt() == 0) {
                if (bytes[i + 2].toInt() == 1) {
                    starts.add(i); i += 3; continue
                }
                if (i + 3 < bytes.size && bytes[i + 2].toInt() == 0 && bytes[i + 3].toInt() == 1) {
                    starts.add(i); i += 4; continue
                }
            }
            i++
        }
        if (starts.isEmpty()) {
            if (bytes.isNotEmpty()) result.add(bytes)
            return result
        }
        for ((n, s) in starts.withIndex()) {
            // Byte s+2 tells the two kinds apart: 01 means a 3-byte code, 00 means a 4-byte code.
            val prefix = if (bytes[s + 2].toInt() == 1) 3 else 4
            val begin = s + prefix
            val end = if (n + 1 < starts.size) starts[n + 1] else bytes.size
            if (end > begin) result.add(bytes.copyOfRange(begin, end))
        }
        return result
    }

    companion object {
        /**
         * Every message this class writes starts with a 128-byte header.
         */
        private const val HEADER_LEN = 128
        private const val TAG_SIZE = 16

        // VideoConfig 头部中宽、高（float32 LE）的起始偏移，高紧随其后
        private const val CONFIG_WIDTH_HEIGHT_OFFSET = 16
        /**
         * Written to byte 6 of the config header.
         */
        private const val SCREEN_FLAG_ENCRYPTED = 4
        // opcode 0=数据帧, 1=配置帧(avcC+宽高), 2=空 body 保活
        private const val OP_FRAME = 0
        private const val OP_CONFIG = 1
        private const val OP_KEEP_ALIVE = 2
        // opcode=5：带统计 body 的保活
        private const val OP_KEEP_ALIVE_WITH_BODY = 5
        // 数据口断开后的重连次数与间隔
        private const val DATA_RECONNECT_ATTEMPTS = 3
        private const val DATA_RECONNECT_GAP_MS = 500L
        // 空闲超过此时长后重发最后一个 IDR，两次重发之间的最小间隔
        private const val IDLE_RESEND_AFTER_MS = 1_500L
        private const val IDLE_RESEND_INTERVAL_MS = 2_000L
        private const val KEEPALIVE_INTERVAL_MS = 1_000L

        /**
         * Without stats it returns only a 128-byte header with length 0 and opcode 2. With stats
         * it appends a binary plist of five keys, where queuedFramesAvg and lossAvg are always 0.
         * It uses opcode 5 and puts floats 0 and the body size at bytes 120 and 124.
         */
        internal fun buildKeepAliveFrame(withStats: Boolean, frames: Int, bytesPerSecond: Double, framesPerSecond: Int): ByteArray {
            val body = if (withStats) {
                BinaryPlist.encode(linkedMapOf<String, Any>(
                    "txUsageAvg" to bytesPerSecond,
                    "encoderCurrentFPS" to framesPerSecond.toLong(),
                    "sentFramesAvg" to frames.toLong(),
                    "queuedFramesAvg" to 0L,
                    "lossAvg" to 0.0
                ))
            } else {
                ByteArray(0)
            }
            val header = ByteArray(HEADER_LEN)
            header[0] = (body.size and 0xFF).toByte()
            header[1] = ((body.size ushr 8) and 0xFF).toByte()
            header[2] = ((body.size ushr 16) and 0xFF).toByte()
            header[3] = ((body.size ushr 24) and 0xFF).toByte()
            header[4] = (if (body.isEmpty()) OP_KEEP_ALIVE else OP_KEEP_ALIVE_WITH_BODY).toByte()
            if (body.isNotEmpty()) {
                writeLittleEndianFloat(header, 120, 0f)
                writeLittleEndianFloat(header, 124, body.size.toFloat())
            }
            return if (body.isNotEmpty()) header + body else header
        }

        /**
         * Example: a width of 1920 has float bits 0x44F00000, stored at bytes 16–19 as 00 00 F0
         * 44. The height follows at bytes 20–23.
         */
        internal fun buildVideoConfigHeader(bodySize: Int, width: Int, height: Int): ByteArray {
            val header = ByteArray(HEADER_LEN)
            header[0] = (bodySize and 0xFF).toByte()
            header[1] = ((bodySize ushr 8) and 0xFF).toByte()
            header[2] = ((bodySize ushr 16) and 0xFF).toByte()
            header[3] = ((bodySize ushr 24) and 0xFF).toByte()
            header[4] = OP_CONFIG.toByte()
            header[6] = SCREEN_FLAG_ENCRYPTED.toByte()
            writeLittleEndianFloat(header, CONFIG_WIDTH_HEIGHT_OFFSET, width.toFloat())
            writeLittleEndianFloat(header, CONFIG_WIDTH_HEIGHT_OFFSET + 4, height.toFloat())
            return header
        }

        /**
         * Writes the raw IEEE-754 bits little-endian, low byte first.
         */
        private fun writeLittleEndianFloat(target: ByteArray, offset: Int, value: Float) {
            val bits = java.lang.Float.floatToRawIntBits(value)
            for (i in 0 until 4) {
                target[offset + i] = ((bits ushr (i * 8)) and 0xFF).toByte()
            }
        }
    }
}
