package io.github.lantevik.carptocar.carlife

import android.content.Context
import android.os.SystemClock
import io.github.lantevik.carptocar.SessionController
import io.github.lantevik.carptocar.media.MediaSessionsState
import io.github.lantevik.carptocar.video.VideoSender
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * CarLife 劫持入口。
 *
 * 后台轮询本机 CarLife 引擎端口 7240，一旦监听即接管其码流、音频与触控，转发给车机。
 *
 * 引擎离线（7240 未监听）时自动等待并重试；引擎掉线（重启等）则回到等待→重接管。
 */
object CarLifeHijack {

    /** 本连接已收到 CarLife 首帧 */
    @Volatile var hasVideo: Boolean = false
        /**
         * hasVideo turns true on the first non-empty frame in onFrame. It turns false again in
         * prewarm, in stop, while port 7240 is not listening, and when a connection ends, so it
         * always describes the current engine connection.
         */
        private set
    /** 最近一帧收到的绝对时间（uptimeMillis） */
    @Volatile private var lastSourceFrameAt: Long = 0
    /** 画面停摆 watchdog 用的单调帧序号，每收一帧加 1 */
    @Volatile private var frameSeq: Long = 0
    /** 当前停摆起始时刻（0=未停摆）；watchdog 判停摆 ≥8s 时记下并打 1 行明细 */
    @Volatile private var stallSince: Long = 0
    /**
     * The stall watchdog samples frameSeq once per poll. Fewer than 4 new frames between two
     * samples means the source is running below 2 fps.
     */
    private const val STALL_POLL_MILLIS = 2_000L
    /**
     * The slow state must last this long before it is logged. Example: the first slow sample at
     * t=10 s backdates slowSince to 8 s, and the log fires at t=16 s when dur reaches 8000 ms.
     */
    private const val STALL_LOG_MILLIS = 8_000L
    /** 相邻触点空档超过此值视为触摸超时、补发 UP，毫秒 */
    private const val STALE_TOUCH_MS = 3_000L
    /**
     * Gates the worker loop and all watchdog threads. Clearing it in stop makes each of them exit
     * at its next check.
     */
    private val running = AtomicBoolean(false)
    /**
     * Every log call goes through this nullable sink, so messages are dropped silently after stop
     * clears it.
     */
    @Volatile private var logSink: ((String) -> Unit)? = null

    /** 当前 CarLife 会话的 SPS/PPS，供 sender 接入后补播 */
    @Volatile private var spsPps: ByteArray? = null

    /** 尚未接上 sender 时缓存的最近 GOP（首帧为 IDR），attach 时补发 */
    private val gop = ArrayDeque<Pair<ByteArray, Boolean>>()
    /**
     * Running byte total of the buffered frames. It is only changed together with gop while
     * gopLock is held.
     */
    private var gopBytes = 0
    /**
     * Frames are evicted from the front of gop until both caps hold: at most 240 frames and at
     * most 6 MiB.
     */
    private const val MAX_GOP_FRAMES = 240
    private const val MAX_GOP_BYTES = 6 * 1024 * 1024
    /**
     * Guards gop and gopBytes. onFrame runs on the client callback path, while attach and stop run
     * on other threads.
     */
    private val gopLock = Any()

    /**
     * When non-null, onFrame sends frames straight out. When null, frames are buffered into gop
     * for a later attach.
     */
    @Volatile private var sender: VideoSender? = null
    /** 触控视图尺寸（触控坐标按它夹取；未设置时为 0，不发触控） */
    @Volatile private var viewW = 0
    @Volatile private var viewH = 0

    /** 用户请求的最大分辨率（0 = 未设置，回落 1280×720） */
    @Volatile private var requestedW = 0
    /**
     * requestedW and requestedH are read only when the worker builds a new client; a value of 0
     * falls back to 1280×720.
     */
    @Volatile private var requestedH = 0

    /** 本会话请求的编码帧率（重连生效，默认 60） */
    @Volatile private var requestedFps: Int = 60

    /** 本会话请求的 connectType（默认 5，用户可改，重连生效） */
    @Volatile private var connectType: Int = CarLifeProtocol.CONNECT_TYPE_WIFI

    /** 视频帧率探测包 id（用户可改，重连生效；默认 CarLifeProtocol.FRAME_RATE_PROBE_IDS） */
    private var probeIds: IntArray = CarLifeProtocol.FRAME_RATE_PROBE_IDS

    /** 车机实际出流尺寸回调（由 CarLifeHuClient 透传） */
    @Volatile var onActualStreamSize: ((Int, Int) -> Unit)? = null

    /** 当前协商好的出流分辨率；client 未就位时回落 1280×720 */
    val videoSize: Pair<Int, Int> get() = client?.negotiatedSize ?: Pair(1280, 720)

    /** 触控坐标映射基准：client 的视频尺寸；未就位时回落 1280×720 */
    val touchVideoSize: Pair<Int, Int> get() = client?.videoSize ?: Pair(1280, 720)

    /** 实际出流尺寸：client 已确认才有值，否则返回 null */
    val actualStreamSize: Pair<Int, Int>? get() = client?.takeIf { it.videoSizeConfirmed }?.videoSize

    /** 最近一条 CarLife 媒体信息 */
    @Volatile
    var latestMediaInfo: CarLifeMediaInfo? = null
        /**
         * Written in onMediaInfo before the listeners are notified, so a listener that reads it
         * sees the same info it was passed.
         */
        private set

    /** CarLife 媒体信息订阅 */
    private val mediaInfoListeners = CopyOnWriteArrayList<(CarLifeMediaInfo) -> Unit>()

    /** 入站音频：引擎 / TTS 各自的 sink */
    private var audioSink: CarLifeAudioSink? = null
    private var ttsSink: CarLifeAudioSink? = null
    /** 音频通道未运行时累计丢弃的 CarLife 音频字节（汇总打日志，避免刷屏） */
    private var audioDroppedBytes = 0L
    private var lastAudioDropLog = 0L

    /**
     * The copy-on-write list lets onMediaInfo iterate a snapshot while listeners are added or
     * removed concurrently.
     */
    fun addMediaInfoListener(listener: (CarLifeMediaInfo) -> Unit) {
        mediaInfoListeners.add(listener)
    }

    /**
     * Removal matches by equality, so the caller must pass the same lambda instance it added.
     */
    fun removeMediaInfoListener(listener: (CarLifeMediaInfo) -> Unit) {
        mediaInfoListeners.remove(listener)
    }

    /** 轮询在跑且 client 正在运行 */
    fun isActive(): Boolean = running.get() && client?.isRunning() == true
    /** 引擎通道在跑且已收到 CarLife 首帧 */
    fun isStreaming(): Boolean = isActive() && hasVideo
    /**
     * Says only that a sender is set; it does not mean any frame has been delivered yet.
     */
    fun isAttached(): Boolean = sender != null

    /**
     * One-time migration: while the v3 marker is absent, the method forces the switch on and
     * records the marker in the same apply. After that, the user's stored value is read,
     * defaulting to true.
     */
    fun isEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // 一次性迁移：统一恢复为开启。
        if (!prefs.getBoolean("carlife_hijack_default_on_v3", false)) {
            prefs.edit().putBoolean("carlife_hijack_enabled", true)
                .putBoolean("carlife_hijack_default_on_v3", true).apply()
        }
        return prefs.getBoolean("carlife_hijack_enabled", true)
    }
    /**
     * Only persists the flag; it neither starts nor stops the polling here.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putBoolean("carlife_hijack_enabled", enabled).apply()
    }

    /**
     * 常驻后台预热（无需车机在线）：起工作线程轮询本机 7240，等待 CarLife 引擎并接管；
     * 同时起画面停摆 watchdog 并订阅媒体播放状态。已在运行时直接返回。
     */
    fun prewarm(context: Context, log: (String) -> Unit): Boolean {
        // Returns true both when polling was already running and after starting it.
        if (running.get()) return true
        running.set(true)
        logSink = log
        // Clears the touch state left over from a previous run, so the first DOWN starts a fresh
        // gesture.
        touchPressed = false; touchCount = 0; gestureMoves = 0; slot1Down = false; multiActive = false; multiMoves = 0
        observedMaxX = 0; observedMaxY = 0
        hasVideo = false
        lastSourceFrameAt = 0
        stallSince = 0
        // 按用户选的 FPS 档请求编码帧率
        val sp = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        // The stored fps is clamped to 3..60. For example, 90 becomes 60 and 0 becomes 3.
        requestedFps = sp.getInt("carlife_fps", 60).coerceIn(3, CarLifeProtocol.FRAME_RATE_MAX)
        // 用户可改 connectType 与探测包 id（重连生效）
        connectType = sp.getInt("carlife_connect_type", CarLifeProtocol.CONNECT_TYPE_WIFI).coerceIn(1, 8)
        // Parses a comma list, skipping non-numeric entries. For example, "3, x,7" becomes [3, 7];
        // an empty or fully invalid result falls back to the protocol defaults.
        probeIds = sp.getString("fps_probe_ids", null)
            ?.split(',')?.mapNotNull { it.trim().toIntOrNull() }?.toIntArray()
            ?.takeIf { it.isNotEmpty() } ?: CarLifeProtocol.FRAME_RATE_PROBE_IDS
        // As a daemon thread, the worker does not keep the process alive. A worker left from an
        // earlier run sees a newer generation and ends.
        val generation = workerGeneration.incrementAndGet()
        worker = Thread({ workerLoop(generation) }, "carlife-hijack").also {
            it.isDaemon = true
            it.start()
        }
        startStallWatchdog()
        MediaSessionsState.addListener(mediaPlaybackListener)
        return true
    }

    /** 接到 CarLife 推流：把 sender 接进来，补发缓存的 SPS+GOP，之后 onFrame 直送 sender */
    // Runs under gopLock, as onFrame's sending does: a frame from the client thread is either in the
    // replay or sent after it, never lost between the snapshot and the sender, nor interleaved.
    fun attach(videoSender: VideoSender, log: (String) -> Unit): Unit = synchronized(gopLock) {
        // Replaces the log sink, so later messages from every thread go to this caller's log.
        logSink = log
        // The snapshot and the clear happen under the method's lock, so no frame is appended between
        // copying and emptying the buffer.
        val replay = gop.toList()
        gop.clear(); gopBytes = 0
        // 先挂 sender 再补帧
        sender = videoSender
        // Seeds the decoder config from the cached SPS/PPS, so it is available before any replayed
        // frame.
        spsPps?.let { videoSender.seedCsd(it) }
        startFirstFrameWatchdog(videoSender)
        if (replay.isEmpty()) {
            log("CARLIFE: 尚无可补的历史帧（缓存为空），等待 CarLife 推流…")
            return
        }
        // n counts only the frames that submitH264 accepted; each accepted frame also feeds the
        // throughput counters through noteDelivered.
        var n = 0
        for ((bs, key) in replay) if (videoSender.submitH264(bs, key)) { n++; noteDelivered(bs.size) }
        log("CARLIFE: 已补 ${replay.size} 帧历史画面（实际推送 $n）")
        // If nothing was accepted, the decoder never got a usable start, so the engine is asked
        // for a fresh encoder, which produces a new SPS and IDR.
        if (n == 0) {
            // 补帧一帧也没送出：主动请求 CarLife 引擎重建编码器
            log("CARLIFE: 缓存里没有 SPS/PPS——请求引擎重建编码器（约 1 秒后出首帧）")
            client?.requestVideoReinit()
        }
    }

    /** 接上 sender 3 秒仍零帧送达 → 再请求一次编码器重建 */
    private fun startFirstFrameWatchdog(videoSender: VideoSender) {
        // Snapshots the delivered count. The check 3 s later fires only if no frame was delivered
        // since this point.
        val baseline = framesDelivered
        Thread {
            try { Thread.sleep(3000) } catch (_: InterruptedException) { return@Thread }
            // The identity check skips the request if this sender was detached or replaced during
            // the wait.
            if (sender === videoSender && framesDelivered <= baseline) {
                logSink?.invoke("CARLIFE: 接上通道 3 秒零帧——再请求一次编码器重建")
                client?.requestVideoReinit()
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * Resetting firstDeliverLogged makes the next attach log its first frame again and restart the
     * throughput window.
     */
    fun detach() { sender = null; firstDeliverLogged = false; deliverWindowFrames = 0 }

    /** 停车机连接并停轮询。 */
    fun stop() {
        // Clearing running first makes the worker and the watchdogs stop at their next check,
        // before the client and sinks are torn down.
        running.set(false)
        MediaSessionsState.removeListener(mediaPlaybackListener)
        sender = null
        client?.stop(); client = null
        audioSink?.stop(); audioSink = null
        ttsSink?.stop(); ttsSink = null
        touchPressed = false; gestureMoves = 0; slot1Down = false; multiActive = false; multiMoves = 0
        // The interrupt cuts the worker's current sleep short. The sleep helper restores the
        // interrupt flag, and the loop then exits because running is false.
        worker?.interrupt(); worker = null
        logSink = null
        hasVideo = false
        lastSourceFrameAt = 0
        stallSince = 0
        // Drops any buffered frames, so a later attach cannot replay video from this stopped run.
        synchronized(gopLock) { gop.clear(); gopBytes = 0 }
    }

    /**
     * Written by prewarm and cleared by stop.
     */
    private var worker: Thread? = null
    private val workerGeneration = AtomicInteger()
    /**
     * Set only after a client starts successfully, and cleared by the worker when that same client
     * stops running.
     */
    @Volatile private var client: CarLifeHuClient? = null

    /**
     * Each outer iteration handles one engine connection: probe the port, build the sinks and
     * client, wait until the client dies, clean up, back off 1.5 s, and repeat.
     */
    private fun workerLoop(generation: Int) {
        fun current() = running.get() && workerGeneration.get() == generation
        // Makes sure the waiting message is printed once per offline stretch instead of every 1.5
        // s.
        var logged = false
        while (current()) {
            // A loopback TCP connect with an 800 ms timeout decides whether the engine port is up.
            if (!portListening(CarLifeProtocol.PORT_CMD)) {
                hasVideo = false
                if (!logged) {
                    logSink?.invoke("CARLIFE: 7240 未监听，等待本机 CarLife 引擎启动（请在手机端打开 CarLife+ 并点「无线连接」，端口一开立即接管）")
                    logged = true
                }
                sleep(1500)
                continue
            }
            // 端口已监听：为本次连接新建音频 sink 与 client；连接结束后回到等待
            logged = false
            // Fresh sinks for every connection. When no log sink is set, they get a no-op logger.
            val audio = CarLifeAudioSink(logSink ?: {})
            audioSink = audio
            // The TTS sink is built with the extra false argument; the media sink uses the
            // default.
            val ttsAudio = CarLifeAudioSink(logSink ?: {}, false)
            ttsSink = ttsAudio
            // 有媒体会话且处于暂停时，sink 以暂停态起步
            audio.setPlaybackPaused(MediaSessionsState.nowPlaying?.playing == false)
            // All client callbacks route back here. Video goes to onFrame, audio goes through
            // routeAudio to the per-connection sinks, and the requested size falls back to
            // 1280×720 when it was never set.
            val hu = CarLifeHuClient("127.0.0.1",
                { line -> logSink?.invoke(line) },
                { data, key -> onFrame(data, key) },
                { w, h, fps -> logSink?.invoke("CARLIFE: 手机编码参数 ${w}x$h@$fps") },
                { w, h -> onActualStreamSize?.invoke(w, h) },
                { r, ch -> audio.configure(r, ch) },
                { pcm, n -> routeAudio(audio, pcm, n) },
                { r, ch -> ttsAudio.configure(r, ch) },
                { pcm, n -> routeAudio(ttsAudio, pcm, n) },
                { active -> onEngineAudioGate(active) },
                // 当前是否有媒体会话在播放
                isPlaying = { MediaSessionsState.nowPlaying?.playing == true },
                onMediaInfo = { info -> onMediaInfo(info) },
                reqMaxW = if (requestedW > 0) requestedW else 1280,
                reqMaxH = if (requestedH > 0) requestedH else 720,
                reqFps = requestedFps,
                connectType = connectType,
                fpsProbeIds = probeIds)
            // The client is published only if its handshake started; otherwise the loop below ends
            // at once and the outer loop retries after the back-off.
            if (hu.start()) {
                client = hu
                // 接管时先喂缓存 SPS
                spsPps?.let { hu.seedSps(it) }
                // 引擎重连 = 新编码会话：当前 sender 接的是上一会话的流，通知其源已重启
                sender?.let { sd ->
                    sd.onSourceRestart("CarLife 会话重建（引擎重连）")
                    // 看门狗：会话重建后 4 秒仍不出帧 → 再请求一次编码器重建
                    startSourceRestartWatchdog(hu)
                }
                logSink?.invoke("CARLIFE: 劫持成功，已接管本机 CarLife 码流（等待连接车机）")
            } else {
                logSink?.invoke("CARLIFE: 握手失败，2 秒后重试（确认 CarLife 停在「正在连接」）")
            }
            // 本连接存活：监控 client 与运行标志
            while (current() && hu.isRunning()) sleep(500)
            // A client whose handshake was still running when stop came is closed here.
            hu.stop()
            // The identity checks clear the shared references only if they still point to this
            // connection's objects.
            if (client === hu) client = null
            audio.stop()
            if (audioSink === audio) audioSink = null
            ttsAudio.stop()
            if (ttsSink === ttsAudio) ttsSink = null
            hasVideo = false
            // Backs off before probing the port again, so an engine that reopens the port and then
            // fails is not hammered.
            if (current()) sleep(1500)
        }
    }

    /** 画面源会话重建（引擎重连）后 4 秒内零帧送达 → 请求一次编码器重建（新 SPS+IDR）。
     *  会话已断或已换时不动作。 */
    private fun startSourceRestartWatchdog(hu: CarLifeHuClient) {
        // Same baseline scheme as the first-frame watchdog, but it waits 4 s and is tied to this
        // client's identity instead of the sender's.
        val baseline = framesDelivered
        Thread {
            try { Thread.sleep(4000) } catch (_: InterruptedException) { return@Thread }
            if (running.get() && client === hu && framesDelivered <= baseline) {
                logSink?.invoke("CARLIFE: 源重启后 4 秒零帧——请求引擎重建编码器（约 1 秒后出 SPS+IDR）")
                hu.requestVideoReinit()
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * 引擎音频通道存亡：停止时打告警；恢复时若音频通道在运行则重新对齐其锚点。
     */
    private fun onEngineAudioGate(active: Boolean) {
        // Losing engine audio only logs a warning; the sinks keep running.
        if (!active) {
            logSink?.invoke("CARLIFE: 引擎音频已停（来电 / 音频路由被切走）——车机侧这一段会静音")
            return
        }
        val sender = SessionController.audioSender
        // The anchor is realigned only when the shared audio sender exists and is running.
        if (sender != null && sender.isRunning) {
            sender.resyncAnchor("引擎音频恢复")
        } else {
            logSink?.invoke("CARLIFE: 引擎音频恢复，但音频通道未在运行——跳过重新对齐")
        }
    }

    /**
     * 画面停摆 watchdog：sender 已接上时每 2 秒检查一次，两次间新帧不足 4 帧（<2fps）即视为变慢；
     * 持续 ≥8 秒记下停摆起点并打 1 行日志（恢复由 onFrame 记录）。
     */
    private fun startStallWatchdog() {
        // A single thread for the whole prewarm lifetime; it exits when running goes false.
        Thread {
            var lastSeq = frameSeq
            var slowSince = 0L
            while (running.get()) {
                try { Thread.sleep(STALL_POLL_MILLIS) } catch (_: InterruptedException) { return@Thread }
                if (!running.get()) return@Thread
                val now = SystemClock.uptimeMillis()
                val seq = frameSeq
                // An attached sender that gets 4 or more frames per 2 s poll, or a detached
                // sender, resets the slow tracking.
                if (sender == null || seq - lastSeq >= 4L) {
                    slowSince = 0L
                } else if (slowSince == 0L) {
                    // Backdates the start by one poll, because the slowness already covered the
                    // window just measured.
                    slowSince = now - STALL_POLL_MILLIS
                } else if (stallSince <= 0L) {
                    val dur = now - slowSince
                    if (dur >= STALL_LOG_MILLIS) {
                        stallSince = slowSince
                        logSink?.invoke("CARLIFE: 画面源停摆 ${dur / 1000} 秒（帧率 <2fps，零个新 IDR）——引擎这段时间几乎不出帧（来电/锁屏时手机侧画面被占用，车机会黑屏；恢复后会补关键帧）")
                    }
                }
                // The next poll measures only frames that arrived after this sample.
                lastSeq = seq
            }
        }.apply { isDaemon = true; name = "carlife-stall-watch" }.start()
    }

    /** 媒体播放状态变化时同步音频 sink 的暂停态（有会话且未在播放即暂停） */
    private val mediaPlaybackListener: () -> Unit = {
        audioSink?.setPlaybackPaused(MediaSessionsState.nowPlaying?.playing == false)
    }

    /** 入流（原样 annex B）：转发或缓存，IDR 前自动补 SPS/PPS */
    private fun onFrame(data: ByteArray, keyFrame: Boolean) {
        // Receive counters feed the second half of the 10 s throughput line in noteDelivered.
        recvWindowFrames++
        recvWindowBytes += data.size
        if (keyFrame) recvWindowKeys++
        // 画面停摆判定用，入流即记
        val now = SystemClock.uptimeMillis()
        // Snapshots and clears the stall start, so the recovery is logged exactly once, on the
        // first frame after a logged stall.
        val wasStalled = stallSince
        lastSourceFrameAt = now
        frameSeq++
        if (wasStalled > 0L) {
            stallSince = 0L
            logSink?.invoke("CARLIFE: 画面源恢复（停摆 ${(now - wasStalled) / 1000} 秒）")
        }
        if (!hasVideo && data.isNotEmpty()) {
            hasVideo = true
            logSink?.invoke("CARLIFE: ✓ 收到 CarLife 首帧（${data.size}B，keyFrame=$keyFrame）")
        }
        // Caches SPS/PPS before ensureSpsPps reads the cache, so a frame that carries its own SPS
        // updates the cache first.
        rememberSpsPps(data)
        val out = ensureSpsPps(data)
        // Under gopLock, so a frame waits while attach replays the buffer. Reads the volatile
        // sender once, so a concurrent detach cannot null it between the check and the submit.
        synchronized(gopLock) {
            val s = sender
            if (s != null) {
                if (s.submitH264(out, keyFrame)) noteDelivered(out.size)
                return
            }
            // 还没接上车机：缓存最近 GOP（IDR 触发清缓，缓存首帧必为 IDR）
            // An IDR starts a new buffer, so the replay always begins from the latest keyframe
            // seen.
            if (keyFrame) { gop.clear(); gopBytes = 0 }
            else if (gop.isEmpty()) return      // 没见过 IDR 前不攒残帧
            gop.addLast(out to keyFrame); gopBytes += out.size
            while (gop.size > MAX_GOP_FRAMES || gopBytes > MAX_GOP_BYTES) {
                // The break guards against an empty deque while the byte total is still over the
                // cap.
                val (d, _) = gop.removeFirstOrNull() ?: break
                gopBytes -= d.size
            }
        }
    }

    /** i 处 annex B 起始码长度：00 00 00 01 为 4，00 00 01 为 3，否则 0 */
    private fun startCodeLen(d: ByteArray, i: Int): Int =
        if (i + 4 <= d.size && d[i].toInt() == 0 && d[i + 1].toInt() == 0 && d[i + 2].toInt() == 0 && d[i + 3].toInt() == 1) 4
        else if (i + 3 <= d.size && d[i].toInt() == 0 && d[i + 1].toInt() == 0 && d[i + 2].toInt() == 1) 3
        else 0

    /** 从帧里解出 SPS(7) 起到 PPS(8) 结束的整段并缓存。 */
    private fun rememberSpsPps(data: ByteArray) {
        // 仅首 NAL 为 SPS(7)/AUD(9)，或尚无缓存且首 NAL 为 IDR(5) 时才解析
        val firstLen = startCodeLen(data, 0)
        // A frame without a start code at offset 0 is not parsed.
        if (firstLen == 0) return
        // The low 5 bits of the byte after the start code are the H.264 NAL unit type.
        val firstType = data[firstLen].toInt() and 0x1f
        // Parses only when the first NAL is 7 or 9, or when it is 5 while nothing is cached yet.
        if (firstType != 7 && firstType != 9 && (spsPps != null || firstType != 5)) return
        var spsStart = -1; var ppsEnd = -1
        var i = 0; val n = data.size
        // Walks every NAL. After the loop, spsStart marks the first SPS start code and ppsEnd
        // marks where the last PPS ends.
        while (i < n) {
            val sc = startCodeLen(data, i)
            if (sc == 0) { i++; continue }
            // A start code at the very end of the buffer has no type byte, so the scan stops.
            val ns = i + sc; if (ns >= n) break
            val type = data[ns].toInt() and 0x1f
            // next is the offset of the following start code, or the end of the buffer.
            val next = run { var j = ns + 1; while (j < n && startCodeLen(data, j) == 0) j++; j }
            if (type == 7 && spsStart < 0) spsStart = i
            if (type == 8) ppsEnd = next
            i = next
        }
        // Nothing is cached unless an SPS exists and some PPS ends after it.
        if (spsStart < 0 || ppsEnd <= spsStart) return
        // The copied range keeps its start codes, so it can be prepended to a frame as valid annex
        // B.
        val sp = data.copyOfRange(spsStart, ppsEnd)
        if (sp.size > 4) { spsPps = sp }   // 4 字节以内视为未解出，不覆盖缓存
    }

    /** IDR 帧若自带 SPS/PPS 则直传；若只有 IDR（无 SPS）而已解出缓存，拼缓存 SPS/PPS 前缀送出。 */
    private fun ensureSpsPps(data: ByteArray): ByteArray {
        // Under 5 bytes a frame cannot hold a start code plus a type byte.
        if (data.size < 5) return data
        val sc = startCodeLen(data, 0)
        if (sc == 0) return data
        val type = data[sc].toInt() and 0x1f
        if (type == 7) return data            // 自带 SPS，直传
        if (type != 5) return data            // 非 IDR 直传
        val sp = spsPps ?: return data        // 手里没缓存，原样送
        // Example: a 30-byte cached SPS/PPS plus a 5000-byte IDR becomes a 5030-byte frame.
        val out = ByteArray(sp.size + data.size)
        System.arraycopy(sp, 0, out, 0, sp.size)
        System.arraycopy(data, 0, out, sp.size, data.size)
        return out
    }

    // 实际送达计数与吞吐日志（每 10 秒一行）
    @Volatile var framesDelivered: Long = 0; private set
    /**
     * Cleared by detach, so every new attach logs its first delivered frame.
     */
    private var firstDeliverLogged = false
    private var deliverWindowStart = 0L
    private var deliverWindowFrames = 0
    private var deliverWindowBytes = 0
    // 吞吐日志同步统计 CarLife 接收帧
    private var recvWindowFrames = 0
    private var recvWindowKeys = 0
    private var recvWindowBytes = 0
    /**
     * Called only for frames the sender accepted, from both onFrame and the replay in attach.
     */
    private fun noteDelivered(bytes: Int) {
        framesDelivered++
        deliverWindowFrames++
        deliverWindowBytes += bytes
        val now = SystemClock.uptimeMillis()
        // The first delivery opens the window with zeroed counters, so the first frame itself is
        // not counted in it.
        if (!firstDeliverLogged) {
            firstDeliverLogged = true
            deliverWindowStart = now; deliverWindowFrames = 0; deliverWindowBytes = 0
            recvWindowFrames = 0; recvWindowKeys = 0; recvWindowBytes = 0
            logSink?.invoke("CARLIFE: ✓ 已开始向车机送帧（首帧 ${bytes}B）")
            return
        }
        // Example: 600 frames and 15,000,000 bytes over 10,000 ms give 60.0 fps, 12.00 Mbps and an
        // average frame of 24 KB.
        if (now - deliverWindowStart >= 10_000L) {
            val dt = now - deliverWindowStart
            val fps = deliverWindowFrames * 1000f / dt
            val mbps = deliverWindowBytes * 8000L / dt
            logSink?.invoke("CARLIFE: 车机送帧中 %.1f fps · %.2f Mbps · 均帧 %d KB".format(
                fps, mbps / 1_000_000f, deliverWindowBytes / deliverWindowFrames.coerceAtLeast(1) / 1024) +
                " ｜ 收到 $recvWindowFrames 帧 / I 帧 $recvWindowKeys 个 · %.2f Mbps".format(recvWindowBytes * 8000L / dt / 1_000_000f))
            // The receive counters are reset at the same time, so both halves of the next line
            // cover the same window.
            deliverWindowStart = now; deliverWindowFrames = 0; deliverWindowBytes = 0
            recvWindowFrames = 0; recvWindowKeys = 0; recvWindowBytes = 0
        }
    }

    /** 记录触控视图尺寸（触控坐标按它夹取）。 */
    fun setViewSize(width: Int, height: Int) { viewW = width; viewH = height }

    /**
     * 用户请求的最大分辨率：记下供下次连接使用，并透传给当前 client。
     */
    fun setRequestedResolution(width: Int, height: Int) {
        // Also kept for the next connection, because the worker reads requestedW and requestedH
        // when it builds a client.
        requestedW = width; requestedH = height
        client?.setRequestedResolution(width, height)
    }

    // 音频通道在运行则写入对应 sink；否则丢弃，每 10 秒汇总一行日志
    private fun routeAudio(sink: CarLifeAudioSink, pcm: ByteArray, len: Int) {
        // Checked per buffer, so audio starts or stops flowing as soon as the shared audio sender
        // starts or stops.
        val sender = SessionController.audioSender
        if (sender != null && sender.isRunning) {
            sink.write(0, 0, pcm, len)
            return
        }
        // Drops from both sinks are added into one total.
        audioDroppedBytes += len
        val now = SystemClock.uptimeMillis()
        // lastAudioDropLog starts at 0, so the first drop is logged as soon as uptime passes 10 s.
        if (now - lastAudioDropLog >= 10_000L) {
            lastAudioDropLog = now
            logSink?.invoke(
                "CARLIFE: 收到 CarLife 音频 ${audioDroppedBytes / 1024}KB，但本次连接未开启声音" +
                    "（「启动连接」弹窗里勾选后即可出声）；已丢弃")
            audioDroppedBytes = 0
        }
    }

    private fun onMediaInfo(info: CarLifeMediaInfo) {
        latestMediaInfo = info
        // runCatching keeps a throwing listener from skipping the rest or breaking the client
        // callback that delivered the info.
        mediaInfoListeners.forEach { runCatching { it(info) } }
    }

    // 触控转发：本机触控 DOWN/MOVE/UP → CarLife 引擎。每次按下打 1 行日志，每 200 条汇总一次。
    @Volatile private var touchPressed = false
    /**
     * Counts the handleTouch calls that get past the early returns; every 200th one prints a
     * summary line.
     */
    private var touchCount = 0
    private var gestureMoves = 0
    /**
     * gestureStartAt, downX and downY feed the duration and displacement in finishGesture's log
     * line.
     */
    private var gestureStartAt = 0L
    private var downX = 0; private var downY = 0
    private var observedMaxX = 0; private var observedMaxY = 0
    /**
     * lastTouchAt and lastMove are where a synthesized UP lands when a gesture ends without its
     * own UP.
     */
    private var lastTouchAt = 0L
    private var lastMoveX = 0; private var lastMoveY = 0
    // 第二触点单独跟踪——双指手势走复合通道（POINTER_DOWN · MOVE · POINTER_UP）
    private var slot1Down = false; private var slot1X = 0; private var slot1Y = 0
    @Volatile private var multiActive = false  // 本手势已进入复合通道
    private var multiMoves = 0       // 本手势复合通道 MOVE 计数
    private var tapStartedAt = 0L    // 本手势 DOWN 时刻（点按判定用）
    /**
     * Example: a DOWN 300 ms after the last event of an unfinished gesture first closes it with an
     * UP at lastMoveX/lastMoveY.
     */
    private const val NEW_GESTURE_GAP_MS = 220L  // 上一笔无 UP 时，新 DOWN 间隔超过此值即补发 UP
    private const val TAP_MAX_MS = 350L          // 点按时长上界
    private const val TAP_MAX_DRIFT_PX = 8       // 点按位移容差（像素）

    /**
     * 触摸转发：槽 0=主触点、槽 1=第二触点。坐标夹到视图范围内后发给引擎。返回是否消费。
     */
    fun handleTouch(slot: Int, x: Int, y: Int, down: Boolean): Boolean {
        // Returns false only when the hijack is not active, so the caller handles the touch
        // itself. All later paths count as consumed, even when nothing is sent.
        if (!isActive()) return false
        if (slot !in 0..1) return true  // 只处理两个触点
        val hu = client ?: return true
        // Coordinates cannot be clamped without a view size, so the touch is swallowed.
        if (viewW <= 0 || viewH <= 0) return true  // 视图尺寸未知：不发
        val now = SystemClock.uptimeMillis()
        // Example: a 1280×720 view turns x=1300 into 1279 and y=-5 into 0.
        val tx = x.coerceIn(0, viewW - 1)
        val ty = y.coerceIn(0, viewH - 1)
        // The observed maxima use the raw coordinates, which shows how far input exceeds the view.
        if (x > observedMaxX) observedMaxX = x
        if (y > observedMaxY) observedMaxY = y

        // The second pointer takes its own path and never reaches the single-pointer state machine
        // below.
        if (slot == 1) { onSecondPointer(hu, tx, ty, down, x, y); return true }

        // Closes a stuck gesture either because a new DOWN arrived after a gap or because the
        // touch stream went quiet past STALE_TOUCH_MS.
        if (touchPressed) {
            // 上一笔无 UP：新 DOWN 间隔过长或触点过期时补发 UP
            if (down && now - lastTouchAt > NEW_GESTURE_GAP_MS) {
                finishGesture(hu, lastMoveX, lastMoveY, now, now - lastTouchAt,
                    "上一笔缺抬起 ${now - lastTouchAt}ms")
            } else if (now - lastTouchAt > STALE_TOUCH_MS) {
                finishGesture(hu, lastMoveX, lastMoveY, now, now - lastTouchAt,
                    "触摸超时 ${now - lastTouchAt}ms")
            }
        }
        if (down && !touchPressed) {
            // Starts a gesture: records the origin and timing used later for tap detection and
            // logging.
            touchPressed = true; gestureMoves = 0; gestureStartAt = now; downX = tx; downY = ty
            tapStartedAt = now; lastTouchAt = now; lastMoveX = tx; lastMoveY = ty
            hu.touchDown(tx, ty)
            logSink?.invoke(
                "CARLIFE: 触控 ↓ ($x,$y)→($tx,$ty)（视图 ${viewW}x$viewH）")
        } else if (down) {
            // A move goes through the composite channel once two-finger mode is active, and as a
            // plain move otherwise.
            lastTouchAt = now; lastMoveX = tx; lastMoveY = ty; gestureMoves++
            if (multiActive) { multiMoves++; hu.touchAction(CarLifeProtocol.TouchAction.MOVE, tx, ty) }
            else hu.touchMove(tx, ty)
        } else {
            // An UP with no active press is ignored.
            if (!touchPressed) return true
            // 点按：短且几乎不位移 → UP 落回按下点
            val tap = !multiActive && now - tapStartedAt <= TAP_MAX_MS &&
                abs(tx - downX) <= TAP_MAX_DRIFT_PX && abs(ty - downY) <= TAP_MAX_DRIFT_PX
            // Example: DOWN at (100,200), then UP 200 ms later at (105,203), is a tap, so UP is
            // sent at (100,200).
            finishGesture(hu, if (tap) downX else tx, if (tap) downY else ty, now, now - lastTouchAt, null)
        }
        // The counter is incremented in the condition itself, so the summary appears at calls 200,
        // 400, and so on.
        if (++touchCount % 200 == 0) logSink?.invoke(
            "CARLIFE: 触控累计 $touchCount 条（已写入通道 ${hu.sentTouchCount} 条，坐标观测上限 ${observedMaxX}x$observedMaxY，视图 ${viewW}x$viewH）")
        return true
    }

    /**
     * 第二触点：主触点按下时，第二指按下进入双指模式（复合动作 POINTER_DOWN，指索引 1），
     * 之后移动走复合通道 MOVE(2)，抬起发 POINTER_UP。
     */
    private fun onSecondPointer(hu: CarLifeHuClient, tx: Int, ty: Int, down: Boolean, rawX: Int, rawY: Int) {
        val composite = CarLifeProtocol.TouchAction
        when {
            // A second-finger release is sent to the engine only in two-finger mode while the
            // first finger is still down.
            !down -> {  // 第二指抬起
                if (!slot1Down) return
                slot1Down = false
                if (multiActive && touchPressed) {
                    hu.touchAction(composite.withPointer(composite.POINTER_UP, 1), slot1X, slot1Y)  // POINTER_UP 指索引 1
                    logSink?.invoke("CARLIFE: 多指 ↑2 ($slot1X,$slot1Y) → POINTER_UP（手指 1）")
                }
            }
            // A second finger without a first one is ignored.
            !touchPressed -> return  // 第一指未按：丢弃第二触点
            // The first DOWN of slot 1 enters two-finger mode. It resets gestureMoves, so the
            // later single-finger summary does not count moves made before.
            !slot1Down -> {
                slot1Down = true; slot1X = tx; slot1Y = ty
                if (!multiActive) {
                    multiActive = true; multiMoves = 0
                    gestureMoves = 0
                    hu.touchAction(composite.withPointer(composite.POINTER_DOWN, 1), tx, ty)  // POINTER_DOWN 指索引 1
                    logSink?.invoke("CARLIFE: 多指 ↓2 ($rawX,$rawY)→($tx,$ty) 进入双指模式（复合动作 0x68001，手指 1 按下）")
                }
            }
            // Repeated identical coordinates are skipped, so no redundant moves are sent.
            tx == slot1X && ty == slot1Y -> return
            else -> {
                slot1X = tx; slot1Y = ty
                // The position is still tracked outside two-finger mode, but no move is sent.
                if (!multiActive) return
                multiMoves++
                hu.touchAction(composite.MOVE, tx, ty)  // 复合通道 MOVE
                // Logs the first 5 moves, then every 20th.
                if (multiMoves <= 5 || multiMoves % 20 == 0)
                    logSink?.invoke("CARLIFE: 多指 移动2 ($tx,$ty) MOVE#$multiMoves")
            }
        }
    }

    /** 手势收束：双指模式下先收第二指（POINTER_UP）再发复合通道 UP；单指直接 touchUp。
     *  abnormal 非空表示补发的 UP（缺抬起 / 超时），会额外打一行日志。 */
    private fun finishGesture(hu: CarLifeHuClient, ux: Int, uy: Int, now: Long, gap: Long,
                               abnormal: String?) {
        // Clears the pressed state first, so the next DOWN starts a new gesture whatever path is
        // taken below.
        touchPressed = false; lastTouchAt = now; lastMoveX = ux; lastMoveY = uy
        val composite = CarLifeProtocol.TouchAction
        val twoFinger = multiActive
        if (multiActive) {
            // A still-held second finger is released before the composite UP, which closes both
            // fingers in order.
            if (slot1Down) {
                hu.touchAction(composite.withPointer(composite.POINTER_UP, 1), slot1X, slot1Y)
                slot1Down = false
            }
            hu.touchAction(composite.UP, ux, uy)
            logSink?.invoke("CARLIFE: 双指手势结束（手指 2 移动 $multiMoves 次）→ 复合通道 UP" +
                (if (abnormal != null) " · $abnormal" else ""))
            multiActive = false; multiMoves = 0
        } else {
            // The single-finger path also clears slot1Down, so a stray second-finger state cannot
            // carry into the next gesture.
            slot1Down = false
            hu.touchUp(ux, uy)
        }
        // 本笔时长/移动次数/位移日志
        val dur = now - gestureStartAt
        // Manhattan distance. For example, down (100,200) and up (130,240) give 70 px.
        val dist = abs(ux - downX) + abs(uy - downY)
        // Synthesized UPs are always logged. Normal ones are logged only for longer gestures: 3 or
        // more moves, or at least 300 ms.
        if (abnormal != null) {
            logSink?.invoke("CARLIFE: $abnormal → 补发 UP ($ux,$uy)")
        } else if (!twoFinger && (gestureMoves >= 3 || dur >= 300)) {
            logSink?.invoke("CARLIFE: 手势结束 ${gestureMoves}次移动 时长${dur}ms 位移${dist}px ↓($downX,$downY) → UP($ux,$uy)")
        }
        // Reset here as well as on DOWN, so a stuck-gesture closure leaves no stale move count.
        gestureMoves = 0
    }

    /**
     * The socket is closed by use right after the connect; any failure, including the 800 ms
     * timeout, reads as not listening.
     */
    private fun portListening(port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 800); true }
    } catch (_: Exception) { false }

    /**
     * Restores the interrupt flag instead of throwing; callers end their loops through the running
     * check.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() } }
}
