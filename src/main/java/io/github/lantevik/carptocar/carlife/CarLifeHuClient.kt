package io.github.lantevik.carptocar.carlife

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CarLife 车机端（HU）客户端：连本机 CarLife 引擎的控制 7240、视频 8240、媒体 / TTS 音频 9240 / 9241、
 * 触控 9340 端口，按 [CarLifeProtocol] 握手并协商编码尺寸，把 H.264 帧、PCM 与媒体信息回调出去，
 * 并把车机触控写给引擎。
 */
class CarLifeHuClient(
    private val host: String,
    private val log: (String) -> Unit,
    private val onFrame: (ByteArray, Boolean) -> Unit,
    private val onEncoderInfo: (Int, Int, Int) -> Unit,
    private val onStreamSize: (Int, Int) -> Unit,
    private val onMediaFormat: (Int, Int) -> Unit,
    private val onMediaPcm: (ByteArray, Int) -> Unit,
    private val onTtsFormat: (Int, Int) -> Unit,
    private val onTtsPcm: (ByteArray, Int) -> Unit,
    private val onAudioGate: (Boolean) -> Unit,
    private val isPlaying: () -> Boolean,
    private val onMediaInfo: (CarLifeMediaInfo) -> Unit,
    reqMaxW: Int,
    reqMaxH: Int,
    private val reqFps: Int,
    private val connectType: Int,
    private val fpsProbeIds: IntArray,
) {
    private val running = AtomicBoolean(false)
    private val sockets = ArrayList<Socket>()
    private var cmdOut: OutputStream? = null
    private var touchOut: OutputStream? = null

    /** 请求给引擎的编码尺寸（setRequestedResolution 可改，改后重新协商） */
    @Volatile private var reqW = reqMaxW
    @Volatile private var reqH = reqMaxH

    /** 引擎 MD_VIDEO_ENC_INIT 回的编码尺寸；协商前为 null */
    @Volatile var negotiatedSize: Pair<Int, Int>? = null
        private set

    /** 码流 SPS 解出的尺寸（seedSps 预填的未确认） */
    @Volatile private var spsSize: Pair<Int, Int>? = null

    /** 本会话码流里的 SPS 已解出尺寸 */
    @Volatile var videoSizeConfirmed: Boolean = false
        private set

    /** 视频实际尺寸：SPS 优先，其次协商值 */
    val videoSize: Pair<Int, Int>? get() = spsSize ?: negotiatedSize

    /** 已写入触控通道的触控条数 */
    @Volatile var sentTouchCount: Int = 0
        private set

    /** 引擎音频是否在出声（媒体通道 STOP 时若本机仍在播放即视为被切走） */
    @Volatile private var engineAudioActive = true

    fun isRunning(): Boolean = running.get()

    /** 连上各端口并完成版本协商；其余握手在控制通道读线程里继续。失败返回 false。 */
    fun start(): Boolean {
        if (!running.compareAndSet(false, true)) return false
        try {
            val cmd = connect(CarLifeProtocol.PORT_CMD)
            val video = connect(CarLifeProtocol.PORT_VIDEO)
            val media = connect(CarLifeProtocol.PORT_MEDIA)
            val tts = connect(CarLifeProtocol.PORT_TTS)
            touchOut = connect(CarLifeProtocol.PORT_TOUCH).getOutputStream()
            cmdOut = cmd.getOutputStream()
            val cmdIn = DataInputStream(cmd.getInputStream())
            sendCmd(CarLifeProtocol.HU_PROTOCOL_VERSION, CarLifeProtocol.protocolVersion())
            cmd.soTimeout = 3000
            val (type, payload) = readCommand(cmdIn)
            cmd.soTimeout = 0
            val status = varints(payload)[1]
            if (type != CarLifeProtocol.MD_VERSION_MATCH || status != 1) {
                log("CARLIFE: 协议版本不匹配（0x%X status=%s）".format(type, status))
                stop()
                return false
            }
            sendCmd(CarLifeProtocol.HU_INFO, CarLifeProtocol.deviceInfo("${reqW}x$reqH"))
            sendCmd(CarLifeProtocol.HU_STATISTICS, CarLifeProtocol.statisticsInfo())
            reader("carlife-cmd") { while (true) onCommand(readCommand(cmdIn)) }
            reader("carlife-video") { videoLoop(DataInputStream(video.getInputStream())) }
            reader("carlife-media") { audioLoop(DataInputStream(media.getInputStream()), tts = false) }
            reader("carlife-tts") { audioLoop(DataInputStream(tts.getInputStream()), tts = true) }
            log("CARLIFE: 已连上引擎，版本匹配，请求编码 ${reqW}x$reqH@$reqFps")
            return true
        } catch (e: IOException) {
            log("CARLIFE: 连接引擎失败 —— ${e.javaClass.simpleName}: ${e.message}")
            stop()
            return false
        }
    }

    /** 关闭全部通道；读线程随之退出。 */
    fun stop() {
        running.set(false)
        synchronized(sockets) {
            sockets.forEach { runCatching { it.close() } }
            sockets.clear()
        }
    }

    /** 用上一会话缓存的 SPS 预估视频尺寸（本会话码流 SPS 到来前有效，不算确认） */
    fun seedSps(sps: ByteArray) {
        if (spsSize != null) return
        H264Sps.parseAnnexB(sps)?.let { spsSize = it }
    }

    /** 请求引擎重建编码器（随后出 SPS+IDR） */
    fun requestVideoReinit() {
        sendCmdQuietly(CarLifeProtocol.HU_VIDEO_ENC_RESET, ByteArray(0))
    }

    /** 改请求尺寸；与当前不同时按新尺寸重新协商编码 */
    fun setRequestedResolution(width: Int, height: Int) {
        if (width == reqW && height == reqH) return
        reqW = width; reqH = height
        if (running.get() && negotiatedSize != null) {
            log("CARLIFE: 请求尺寸改为 ${width}x$height，重新协商编码")
            sendCmdQuietly(CarLifeProtocol.HU_VIDEO_ENC_INIT, CarLifeProtocol.videoEncoderInfo(width, height, reqFps))
        }
    }

    fun touchDown(x: Int, y: Int) = sendTouch(CarLifeProtocol.TOUCH_DOWN, CarLifeProtocol.touchPoint(x, y))
    fun touchMove(x: Int, y: Int) = sendTouch(CarLifeProtocol.TOUCH_MOVE, CarLifeProtocol.touchPoint(x, y))
    fun touchUp(x: Int, y: Int) = sendTouch(CarLifeProtocol.TOUCH_UP, CarLifeProtocol.touchPoint(x, y))

    /** 复合触控（action 见 [CarLifeProtocol.TouchAction]） */
    fun touchAction(action: Int, x: Int, y: Int) =
        sendTouch(CarLifeProtocol.TOUCH_ACTION, CarLifeProtocol.touchAction(action, x, y))

    // ---- 控制通道 ----

    private fun onCommand(msg: Pair<Int, ByteArray>) {
        val (type, payload) = msg
        when (type) {
            CarLifeProtocol.MD_INFO -> sendCmd(CarLifeProtocol.HU_VIDEO_ENC_INIT,
                CarLifeProtocol.videoEncoderInfo(reqW, reqH, reqFps))
            CarLifeProtocol.MD_FEATURE_CONFIG -> sendCmd(CarLifeProtocol.HU_FEATURE_CONFIG,
                CarLifeProtocol.featureConfig(connectType))
            CarLifeProtocol.MD_VIDEO_ENC_INIT -> {
                val f = varints(payload)
                val w = f[1] ?: reqW; val h = f[2] ?: reqH; val fps = f[3] ?: reqFps
                negotiatedSize = w to h
                onEncoderInfo(w, h, fps)
                sendCmd(CarLifeProtocol.VIDEO_ENC_START, ByteArray(0))
                // 帧率探测包：按请求帧率逐个发
                for (id in fpsProbeIds) sendCmd(id, CarLifeProtocol.videoFrameRate(reqFps))
            }
            CarLifeProtocol.MD_VIDEO_FRAME_RATE_DONE -> log("CARLIFE: 引擎确认帧率 ${varints(payload)[1]}")
            CarLifeProtocol.MD_MODULE_STATUS -> log("CARLIFE: 引擎模块状态 ${CarLifeProtocol.parseModuleStatus(payload)}")
            CarLifeProtocol.MD_MEDIA_INFO -> CarLifeProtocol.parseMediaInfoList(payload).forEach(onMediaInfo)
            CarLifeProtocol.HEARTBEAT -> sendCmd(CarLifeProtocol.HEARTBEAT, ByteArray(0))
            CarLifeProtocol.MD_FEATURE_CONFIG_DONE, CarLifeProtocol.VIDEO_ENC_DONE,
            CarLifeProtocol.MD_MEDIA_PROGRESS -> Unit
            else -> if (type !in CarLifeProtocol.MD_IGNORED_IDS) log("CARLIFE: 未处理的引擎消息 0x%X（${payload.size}B）".format(type))
        }
    }

    // ---- 视频通道：12 字节头 + Annex-B 帧 ----

    private fun videoLoop(input: DataInputStream) {
        while (true) {
            val (type, frame) = readStream(input)
            if (type == CarLifeProtocol.HEARTBEAT || frame.isEmpty()) continue
            val types = nalTypes(frame)
            if (7 in types) {
                val size = H264Sps.parseAnnexB(frame)
                if (size != null && (size != spsSize || !videoSizeConfirmed)) {
                    spsSize = size
                    videoSizeConfirmed = true
                    log("CARLIFE: 码流 SPS 尺寸 ${size.first}x${size.second}")
                    onStreamSize(size.first, size.second)
                }
            }
            onFrame(frame, 5 in types || 7 in types)
        }
    }

    // ---- 音频通道：12 字节头，INIT 载荷为 (采样率, 声道, 位深) ----

    private fun audioLoop(input: DataInputStream, tts: Boolean) {
        while (true) {
            val (type, payload) = readStream(input)
            if (tts) {
                when (type) {
                    CarLifeProtocol.TTS_PKG_INIT -> format(payload, CarLifeProtocol.TTS_DEFAULT_RATE, onTtsFormat)
                    CarLifeProtocol.TTS_PKG_INIT + 2 -> onTtsPcm(payload, payload.size)
                }
                continue
            }
            when (type) {
                CarLifeProtocol.MUSIC_PKG_INIT -> format(payload, 48000, onMediaFormat)
                CarLifeProtocol.MUSIC_PKG_START -> gate(true)
                CarLifeProtocol.MUSIC_PKG_STOP -> if (isPlaying()) gate(false)
                CarLifeProtocol.MUSIC_PKG_NORMAL -> { gate(true); onMediaPcm(payload, payload.size) }
            }
        }
    }

    private fun format(payload: ByteArray, defaultRate: Int, sink: (Int, Int) -> Unit) {
        val rate = if (payload.size >= 4) u32(payload, 0) else defaultRate
        val channels = if (payload.size >= 8) u32(payload, 4) else 1
        sink(rate, channels)
    }

    private fun gate(active: Boolean) {
        if (engineAudioActive == active) return
        engineAudioActive = active
        onAudioGate(active)
    }

    // ---- 帧读写 ----

    private fun connect(port: Int): Socket {
        val s = Socket()
        synchronized(sockets) { sockets.add(s) }
        s.tcpNoDelay = true
        s.connect(InetSocketAddress(host, port), 2000)
        return s
    }

    private fun reader(name: String, body: () -> Unit) {
        Thread({
            try { body() } catch (e: Exception) {
                if (running.get()) {
                    log("CARLIFE: $name 通道断开 —— ${e.message}")
                    stop()
                }
            }
        }, name).apply { isDaemon = true }.start()
    }

    /** 命令头 8 字节：(u16 长度, u16 0, u32 类型) */
    private fun readCommand(input: DataInputStream): Pair<Int, ByteArray> {
        val len = input.readUnsignedShort()
        input.readUnsignedShort()
        val type = input.readInt()
        return type to ByteArray(len).also { input.readFully(it) }
    }

    /** 流头 12 字节：(u32 长度, u32 序号, u32 类型) */
    private fun readStream(input: DataInputStream): Pair<Int, ByteArray> {
        val len = input.readInt()
        input.readInt()
        val type = input.readInt()
        if (len < 0) throw IOException("bad length $len")
        return type to ByteArray(len).also { input.readFully(it) }
    }

    private fun sendCmd(type: Int, payload: ByteArray) {
        val out = cmdOut ?: throw IOException("not connected")
        synchronized(out) { out.write(CarLifeProtocol.packCommand(type, payload)); out.flush() }
    }

    private fun sendCmdQuietly(type: Int, payload: ByteArray) {
        try { sendCmd(type, payload) } catch (e: IOException) { log("CARLIFE: 命令 0x%X 发送失败 —— ${e.message}".format(type)) }
    }

    private fun sendTouch(type: Int, payload: ByteArray) {
        val out = touchOut ?: return
        try {
            synchronized(out) { out.write(CarLifeProtocol.packCommand(type, payload)); out.flush(); sentTouchCount++ }
        } catch (e: IOException) {
            if (running.get()) { log("CARLIFE: 触控通道写入失败 —— ${e.message}"); stop() }
        }
    }

    /** Annex-B 帧里各 NAL 的类型 */
    private fun nalTypes(d: ByteArray): Set<Int> {
        val out = HashSet<Int>()
        var i = 0
        while (i + 3 < d.size) {
            if (d[i].toInt() == 0 && d[i + 1].toInt() == 0 && d[i + 2].toInt() == 1) {
                out.add(d[i + 3].toInt() and 0x1F); i += 3
            } else i++
        }
        return out
    }

    /** 顶层 varint 字段（字段号 → 值）；遇长度字段跳过，其他线型止步 */
    private fun varints(p: ByteArray): Map<Int, Int> {
        val out = HashMap<Int, Int>()
        var i = 0
        fun varint(): Long {
            var v = 0L; var shift = 0
            while (i < p.size) {
                val b = p[i++].toInt()
                v = v or ((b and 0x7F).toLong() shl shift)
                if (b and 0x80 == 0) break
                shift += 7
            }
            return v
        }
        while (i < p.size) {
            val tag = varint().toInt()
            when (tag and 7) {
                0 -> out[tag ushr 3] = varint().toInt()
                2 -> i += varint().toInt()
                else -> return out
            }
        }
        return out
    }

    private fun u32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)
}
