// A stand-in for the phone's CarLife engine (the app whose screen, audio and media info the head unit
// takes over), for tests and the start command. It listens on loopback only, on the ports CarLifeProtocol
// names, answers the head unit's handshake, encodes "frames" at the size it negotiates from the head unit's
// request (Annex-B: a real SPS/PPS written bit by bit, dummy slice bytes), sends PCM and media info, and
// counts the touches it receives.
package stubs

import io.github.lantevik.carptocar.carlife.CarLifeProtocol
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.min
import kotlin.math.sin

/**
 * Serves a head unit on loopback from background daemon threads: the command channel answers each
 * handshake request, and on encoder start it launches one encoder thread that sends video, music
 * and a single TTS packet at the negotiated fps, while touch packets are only parsed and recorded.
 * The real phone engine streams its actual screen and audio and applies touches to the phone. This
 * stub differs: its video slices carry no picture, its music is a fixed 440 Hz sine tone, its
 * media info is fixed, and its touches only go into a list for tests to read.
 */
class CarLifeEngineStandIn(
    private val maxW: Int = 1920,
    private val maxH: Int = 1080,
    private val maxFps: Int = 30,
    private val song: String = "Stand-in Song",
    private val artist: String = "Stand-in Artist",
    private val log: (String) -> Unit = { println("ENGINE: $it") },
) : AutoCloseable {

    data class Touch(val type: Int, val action: Int, val x: Int, val y: Int)

    val touches = CopyOnWriteArrayList<Touch>()
    @Volatile var encodeSize: Pair<Int, Int>? = null; private set
    @Volatile var fps = 0; private set
    @Volatile var framesSent = 0; private set
    @Volatile var pcmBytesSent = 0L; private set
    @Volatile var encoderRestarts = 0; private set
    @Volatile var headUnitDisplay: String? = null; private set
    @Volatile var connectType: Int? = null; private set

    private val servers = ArrayList<ServerSocket>()
    private val conns = CopyOnWriteArrayList<Socket>()
    private val acceptors = CopyOnWriteArrayList<Thread>()
    @Volatile private var closed = false
    @Volatile private var videoOut: OutputStream? = null
    @Volatile private var mediaOut: OutputStream? = null
    @Volatile private var ttsOut: OutputStream? = null
    @Volatile private var needKey = true
    @Volatile private var encoder: Thread? = null

    fun start(): CarLifeEngineStandIn {
        listen(CarLifeProtocol.PORT_CMD) { s -> commands(DataInputStream(s.getInputStream()), s.getOutputStream()) }
        listen(CarLifeProtocol.PORT_VIDEO) { s -> videoOut = s.getOutputStream() }
        listen(CarLifeProtocol.PORT_MEDIA) { s -> mediaOut = s.getOutputStream() }
        listen(CarLifeProtocol.PORT_TTS) { s -> ttsOut = s.getOutputStream() }
        listen(CarLifeProtocol.PORT_TOUCH) { s -> touchInput(DataInputStream(s.getInputStream())) }
        log("listening on 127.0.0.1 ${CarLifeProtocol.PORT_CMD}/${CarLifeProtocol.PORT_VIDEO}/" +
            "${CarLifeProtocol.PORT_MEDIA}/${CarLifeProtocol.PORT_TTS}/${CarLifeProtocol.PORT_TOUCH}")
        return this
    }

    /** Drops the head unit's connections (as an engine restart does) but keeps listening. */
    fun dropConnections() {
        encoder?.interrupt()
        conns.forEach { runCatching { it.close() } }
        conns.clear()
    }

    override fun close() {
        closed = true
        servers.forEach { runCatching { it.close() } }
        // A port stays listening until its blocked accept returns, so the next engine can bind it after this.
        acceptors.forEach { it.join(2_000) }
        dropConnections()
    }

    private fun listen(port: Int, handle: (Socket) -> Unit) {
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        servers.add(server)
        acceptors += daemon("engine-accept-$port") {
            while (!closed) {
                val s = try { server.accept() } catch (_: IOException) { return@daemon }
                conns.add(s)
                daemon("engine-conn-$port") {
                    try { handle(s) } catch (_: IOException) { }
                }
            }
        }
    }

    // ---- control channel ----

    private fun commands(input: DataInputStream, out: OutputStream) {
        fun sendCmd(type: Int, payload: ByteArray) = synchronized(out) { out.write(CarLifeProtocol.packCommand(type, payload)); out.flush() }
        while (true) {
            val len = input.readUnsignedShort(); input.readUnsignedShort()
            val type = input.readInt()
            val p = ByteArray(len).also { input.readFully(it) }
            val f = fields(p)
            when (type) {
                CarLifeProtocol.HU_PROTOCOL_VERSION -> {
                    val major = f.int(1)
                    log("head unit protocol $major.${f.int(2)}")
                    sendCmd(CarLifeProtocol.MD_VERSION_MATCH, CarLifeProtocol.pbVarint(1, if (major == 3) 1 else 2))
                }
                CarLifeProtocol.HU_INFO -> {
                    headUnitDisplay = f.str(8)
                    log("head unit ${f.str(7)} display $headUnitDisplay")
                    sendCmd(CarLifeProtocol.MD_INFO, CarLifeProtocol.pbString(1, "Android") +
                        CarLifeProtocol.pbString(7, "StandInPhone"))
                    sendCmd(CarLifeProtocol.MD_FEATURE_CONFIG, ByteArray(0))
                }
                CarLifeProtocol.HU_FEATURE_CONFIG -> {
                    val items = f.filter { it.first == 2 }.map { fields(it.second as ByteArray) }
                    connectType = items.firstOrNull { it.str(1) == "CONNECT_TYPE" }?.int(2)
                    log("feature config: ${items.joinToString { "${it.str(1)}=${it.int(2)}" }}")
                    sendCmd(CarLifeProtocol.MD_FEATURE_CONFIG_DONE, ByteArray(0))
                }
                CarLifeProtocol.HU_VIDEO_ENC_INIT -> {
                    val (w, h) = fit(f.int(1), f.int(2))
                    encodeSize = w to h
                    fps = min(f.int(3), maxFps).coerceAtLeast(1)
                    needKey = true
                    log("encoder init: asked ${f.int(1)}x${f.int(2)}@${f.int(3)}, encoding ${w}x$h@$fps")
                    sendCmd(CarLifeProtocol.MD_VIDEO_ENC_INIT,
                        CarLifeProtocol.pbVarint(1, w) + CarLifeProtocol.pbVarint(2, h) + CarLifeProtocol.pbVarint(3, fps))
                }
                CarLifeProtocol.VIDEO_ENC_START -> startEncoding(::sendCmd)
                CarLifeProtocol.HU_VIDEO_ENC_RESET -> { encoderRestarts++; needKey = true; log("encoder reset") }
                in CarLifeProtocol.FRAME_RATE_PROBE_IDS -> {
                    fps = min(f.int(1), maxFps).coerceAtLeast(1)
                    sendCmd(CarLifeProtocol.MD_VIDEO_FRAME_RATE_DONE, CarLifeProtocol.pbVarint(1, fps))
                }
                else -> log("command 0x%X (%d bytes)".format(type, len))
            }
        }
    }

    /** Scales the request down to fit maxW x maxH, keeping its aspect; even sizes. */
    private fun fit(w: Int, h: Int): Pair<Int, Int> {
        val scale = minOf(1.0, maxW.toDouble() / w, maxH.toDouble() / h)
        return ((w * scale).toInt() and 1.inv()) to ((h * scale).toInt() and 1.inv())
    }

    private fun startEncoding(sendCmd: (Int, ByteArray) -> Unit) {
        encoder?.interrupt()
        sendCmd(CarLifeProtocol.MD_MEDIA_INFO, CarLifeProtocol.pbVarint(1, 1) + CarLifeProtocol.pbBytes(2,
            CarLifeProtocol.pbString(1, "StandInPlayer") + CarLifeProtocol.pbString(2, song) +
                CarLifeProtocol.pbString(3, artist) + CarLifeProtocol.pbString(4, "Stand-in Album") +
                CarLifeProtocol.pbVarint(6, 180_000)))
        encoder = daemon("engine-encoder") {
            var seq = 0
            val pcm = ByteArray(48000 / 50 * 4)   // 20 ms, 48 kHz stereo 16 bit
            try {
                sendStream(mediaOut, seq, CarLifeProtocol.MUSIC_PKG_INIT, u32(48000) + u32(2) + u32(16))
                sendStream(mediaOut, seq, CarLifeProtocol.MUSIC_PKG_START, ByteArray(0))
                sendStream(ttsOut, seq, CarLifeProtocol.TTS_PKG_INIT, u32(CarLifeProtocol.TTS_DEFAULT_RATE) + u32(1) + u32(16))
                while (!Thread.currentThread().isInterrupted) {
                    val (w, h) = encodeSize ?: break
                    val key = needKey || seq % (fps * 2) == 0
                    needKey = false
                    sendStream(videoOut, seq, VIDEO_DATA, frame(w, h, key, seq))
                    framesSent++
                    tone(pcm, seq)
                    sendStream(mediaOut, seq, CarLifeProtocol.MUSIC_PKG_NORMAL, pcm)
                    pcmBytesSent += pcm.size
                    if (seq == 0) sendStream(ttsOut, seq, TTS_PCM, pcm.copyOf(640))
                    seq++
                    Thread.sleep(1000L / fps)
                }
            } catch (_: InterruptedException) {
            } catch (_: IOException) {
            }
        }
    }

    private fun tone(pcm: ByteArray, seq: Int) {
        for (i in 0 until pcm.size / 4) {
            val t = (seq * (pcm.size / 4) + i) / 48000.0
            val s = (sin(2 * Math.PI * 440 * t) * 8000).toInt()
            for (c in 0..1) { pcm[i * 4 + c * 2] = s.toByte(); pcm[i * 4 + c * 2 + 1] = (s shr 8).toByte() }
        }
    }

    // ---- touch channel ----

    private fun touchInput(input: DataInputStream) {
        while (true) {
            val len = input.readUnsignedShort(); input.readUnsignedShort()
            val type = input.readInt()
            val f = fields(ByteArray(len).also { input.readFully(it) })
            val t = if (type == CarLifeProtocol.TOUCH_ACTION) Touch(type, f.int(1), f.int(2), f.int(3))
            else Touch(type, -1, f.int(1), f.int(2))
            touches.add(t)
            log("touch #${touches.size} 0x%X action=${t.action} (${t.x},${t.y})".format(type))
        }
    }

    // ---- H.264: SPS/PPS written bit by bit, dummy slices ----

    private fun frame(w: Int, h: Int, key: Boolean, seq: Int): ByteArray {
        val out = ByteArrayOutputStream()
        if (key) { nal(out, 0x67, sps(w, h)); nal(out, 0x68, pps()) }
        val body = ByteArray(if (key) 600 else 120) { ((seq + it) or 0x80).toByte() }
        nal(out, if (key) 0x65 else 0x41, body)
        return out.toByteArray()
    }

    private fun sps(w: Int, h: Int): ByteArray {
        val mbW = (w + 15) / 16; val mbH = (h + 15) / 16
        val cropR = (mbW * 16 - w) / 2; val cropB = (mbH * 16 - h) / 2
        return BitWriter().apply {
            u(8, 66); u(8, 0xC0); u(8, 40)      // baseline, constraint_set0/1, level 4.0
            ue(0)                               // seq_parameter_set_id
            ue(0)                               // log2_max_frame_num_minus4
            ue(2)                               // pic_order_cnt_type
            ue(1); u(1, 0)                      // max_num_ref_frames, gaps
            ue(mbW - 1); ue(mbH - 1)
            u(1, 1); u(1, 1)                    // frame_mbs_only, direct_8x8_inference
            if (cropR > 0 || cropB > 0) { u(1, 1); ue(0); ue(cropR); ue(0); ue(cropB) } else u(1, 0)
            u(1, 0)                             // vui_parameters_present_flag
        }.rbsp()
    }

    private fun pps(): ByteArray = BitWriter().apply {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0)
        ue(0); ue(0); ue(0); u(1, 1); u(1, 0); u(1, 0)
    }.rbsp()

    /** Start code, NAL header, payload with emulation-prevention bytes. */
    private fun nal(out: ByteArrayOutputStream, header: Int, rbsp: ByteArray) {
        out.write(byteArrayOf(0, 0, 0, 1, header.toByte()))
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) { out.write(3); zeros = 0 }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
    }

    private class BitWriter {
        private val out = ByteArrayOutputStream()
        private var cur = 0
        private var n = 0
        fun u(bits: Int, v: Int) {
            for (i in bits - 1 downTo 0) {
                cur = (cur shl 1) or ((v ushr i) and 1)
                if (++n == 8) { out.write(cur); cur = 0; n = 0 }
            }
        }
        fun ue(v: Int) {
            val x = v + 1
            val len = 32 - Integer.numberOfLeadingZeros(x)
            u(len - 1, 0); u(len, x)
        }
        /** rbsp_trailing_bits: a stop bit, then zeros to the byte boundary. */
        fun rbsp(): ByteArray { u(1, 1); while (n != 0) u(1, 0); return out.toByteArray() }
    }

    // ---- framing ----

    private fun sendStream(out: OutputStream?, seq: Int, type: Int, payload: ByteArray) {
        out ?: return
        synchronized(out) { out.write(CarLifeProtocol.packStream(seq, type, payload)); out.flush() }
    }

    private fun u32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /** Protobuf fields in order: varints as Long, length-delimited as ByteArray. */
    private fun fields(p: ByteArray): List<Pair<Int, Any>> {
        val out = ArrayList<Pair<Int, Any>>()
        var i = 0
        fun varint(): Long {
            var v = 0L; var shift = 0
            while (i < p.size) { val b = p[i++].toInt(); v = v or ((b and 0x7F).toLong() shl shift); if (b and 0x80 == 0) break; shift += 7 }
            return v
        }
        while (i < p.size) {
            val tag = varint().toInt()
            when (tag and 7) {
                0 -> out.add((tag ushr 3) to varint())
                2 -> { val n = varint().toInt(); out.add((tag ushr 3) to p.copyOfRange(i, i + n)); i += n }
                else -> return out
            }
        }
        return out
    }

    private fun List<Pair<Int, Any>>.int(field: Int): Int = (firstOrNull { it.first == field }?.second as? Long)?.toInt() ?: 0
    private fun List<Pair<Int, Any>>.str(field: Int): String? = (firstOrNull { it.first == field }?.second as? ByteArray)?.decodeToString()

    private fun daemon(name: String, body: () -> Unit): Thread =
        Thread(body, name).apply { isDaemon = true; start() }

    private companion object {
        /** Video data packets share the video channel's type space with its heartbeat (0x20002). */
        const val VIDEO_DATA = 0x20001
        /** TTS PCM (carLifeAudioTypeName: 0x40003). */
        const val TTS_PCM = 0x40003
    }
}
