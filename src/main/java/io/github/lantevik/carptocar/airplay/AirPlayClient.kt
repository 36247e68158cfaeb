/*
 * Runs a phone-side session with a car receiver over one TCP control connection: connect() opens
 * it, request() sends numbered RTSP-style messages under a lock and reads each reply through Conn,
 * and pairWithin/pairOnce run pair-setup and pair-verify over it, after which verify() installs a
 * ControlCipher so later frames are encrypted. runSetup() then fetches /info and sends the session
 * SETUP, and its results feed connectEventChannel, runScreenStream, runIapTunnel and
 * runAudioStream, each of which issues its own SETUP on the control connection. Daemon threads
 * read the event channel and iAP2 tunnel, send UDP keep-alives and post feedback; keep-alive and
 * feedback loops run only while sessionAlive is true and cancelled is false. Calls depend on
 * order: runSetup fills info used by the audio profile methods, and connectEventChannel creates
 * the iAP2 link that runIapTunnel and the iAP forwarding methods need.
 */
package io.github.lantevik.carptocar.airplay

import android.content.Context
import android.media.AudioManager
import io.github.lantevik.carptocar.audio.AudioCodec
import io.github.lantevik.carptocar.audio.AudioProfile
import io.github.lantevik.carptocar.audio.AudioTuning
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2Csm
import io.github.lantevik.carptocar.iap2.Iap2SenderSession.CarPlayEndpoint
import io.github.lantevik.carptocar.net.EndpointHosts
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.seconds

/**
 * 手机侧 AirPlay 客户端：对车机的 AirPlay 接收端配对（pair-verify / pair-setup）、建会话（SETUP）、
 * 开事件通道、屏幕流、iAP2 隧道与音频流。
 *
 * 控制连接是 RTSP 风格的请求/应答（头 + binary plist 或 TLV8 体）；pair-verify 完成后整条连接
 * 改由 [ControlCipher] 逐帧加密。
 */
class AirPlayClient(
    endpoint: CarPlayEndpoint,
    private val log: (String) -> Unit,
    private val context: Context,
    private val endpointRefresher: (CarPlayEndpoint) -> CarPlayEndpoint?,
    private val onRetry: (Int) -> Unit,
) {
    /**
     * Checked by every retry and background loop; setting it stops them at their next check, not
     * in the middle of a sleep or a blocking read.
     */
    @Volatile var cancelled = false
    /**
     * These three callbacks are read only when used, so they may be set after connectEventChannel
     * has built the iAP2 link.
     */
    var onMediaKey: ((Int) -> Unit)? = null
    var nowPlayingSource: (() -> CarPlayNowPlaying?)? = null
    var callStateSource: (() -> Int)? = null

    /**
     * Changed only through updateEndpoint; connect() reads it afresh each time.
     */
    @Volatile var currentEndpoint: CarPlayEndpoint = endpoint
        private set
    /**
     * The host that last accepted the control connection; the event channel, tunnel and session
     * URI all reuse it, and closeControl leaves it set.
     */
    @Volatile var activeHost: String? = null
        private set
    /**
     * True only while pairWithin runs; its finally block clears it on every exit path.
     */
    @Volatile var pairingInProgress = false
        private set
    /**
     * Set when any pairing rejection arrives at the PAIR_SETUP stage.
     */
    var pairSetupRejected = false
        private set
    /**
     * Set only when pairWithin gives up because the window ran out and the last failure message
     * contains "403".
     */
    var pairingForbidden = false
        private set
    /**
     * Set on every pairWithin call, successful or not.
     */
    var attemptedPairing = false
        private set
    /**
     * Set by skipPairing or when a /pair-* request is answered with 404, 405 or 501.
     */
    var pairingUnsupported = false
        private set
    /**
     * Set when a rejection is marked deterministic, after which pairWithin stops retrying.
     */
    var pairingTerminal = false
        private set
    /**
     * Overwritten with the details of the most recent pairing rejection.
     */
    var pairingTrouble: PairingTrouble? = null
        private set

    /** SETUP 的结果：HID 设备、所选屏、保活端口、事件端口。 */
    class SetupInfo(
        val hidDeviceUuids: List<String>,
        val hidDescriptors: Map<String, ByteArray>,
        val displayUuid: String?,
        val keepAlivePort: Int?,
        val displayWidth: Int,
        val displayHeight: Int,
        val displayFromCar: Boolean,
        val maxFps: Int,
        val keepAliveSendStatsAsBody: Boolean,
        internal val eventPort: Int,
    )

    /**
     * The cipher is keyed from the same streamConnectionID that was sent in the screen-stream
     * SETUP.
     */
    class ScreenStreamInfo(val dataPort: Int, val cipher: StreamFrameCipher)

    /**
     * streamKey is the random 32-byte key this client sent as "shk"; the caller needs it to
     * encrypt the stream.
     */
    class AudioStreamInfo(val dataPort: Int, val controlPort: Int, val streamKey: ByteArray, val sampleRate: Int)

    /** iAP2 隧道（数据流 type 130）：车机字节交给虚拟链路，CSM 帧另报给 [onIapMessage]。 */
    inner class IapTunnelClient internal constructor(private val conn: Conn) {
        /**
         * Invoked on the tunnel pump thread, once for each complete frame.
         */
        var onIapMessage: ((Iap2Csm.Frame) -> Unit)? = null
        /**
         * Keeps partial frames between chunks, so one offer may yield zero, one or several frames.
         */
        private val parser = Iap2Csm.Parser()

        /**
         * Returns false instead of throwing; Conn.write serialises writes coming from different
         * threads.
         */
        fun writeIapBytes(bytes: ByteArray): Boolean = try {
            conn.write(bytes); true
        } catch (e: IOException) {
            log("TUNNEL: 写入失败 - ${e.message}")
            false
        }

        /**
         * Runs on its own thread: each chunk goes to the iAP2 link whole and is also parsed into
         * frames for onIapMessage.
         */
        internal fun pump() {
            try {
                while (!cancelled && !conn.closed) {
                    val data = conn.readChunk() ?: break
                    // A zero-length read carries nothing to forward or parse.
                    if (data.isEmpty()) continue
                    iapLink?.onCarBytes(data)
                    for (frame in parser.offer(data)) onIapMessage?.invoke(frame)
                }
            } catch (e: Exception) {
                // Errors after close() are expected, because closing the socket breaks the
                // blocking read, so they are not logged.
                if (!conn.closed) log("TUNNEL: 读取结束 - ${e.message}")
            }
        }
    }

    /** 一条 TCP 连接，可选逐帧加密；按 RTSP 消息或原始块读取。 */
    internal class Conn(val socket: Socket, @Volatile var cipher: ControlCipher? = null) {
        /**
         * Captured once; every read goes through readSocket.
         */
        private val input: InputStream = socket.getInputStream()
        /**
         * Ciphertext that does not yet make a whole frame; it is prepended to the next read before
         * decrypting.
         */
        private var raw = ByteArray(0)
        /**
         * Plaintext read past the last complete message; readChunk hands it out first, so
         * switching from readMessage to readChunk loses no bytes.
         */
        private var pending = ByteArray(0)
        @Volatile var closed = false
            private set

        /**
         * Encryption and the socket write form one step per call under the Conn monitor, so frames
         * from the feedback, poster and event threads never interleave.
         */
        fun write(bytes: ByteArray) {
            synchronized(this) {
                val out = cipher?.encrypt(bytes) ?: bytes
                socket.getOutputStream().apply { write(out); flush() }
            }
        }

        /** 下一块明文；EOF 返回 null。 */
        fun readChunk(): ByteArray? {
            // Buffered plaintext left over from readMessage is returned before the socket is read
            // again.
            if (pending.isNotEmpty()) return pending.also { pending = ByteArray(0) }
            return readSocket()
        }

        /**
         * Loops until pending holds one whole message, reading more plaintext each time it does
         * not.
         */
        fun readMessage(): Message? {
            while (true) {
                // The consumed bytes are cut off, so any extra bytes stay for the next call.
                Message.parse(pending)?.let { (msg, used) ->
                    pending = pending.copyOfRange(used, pending.size)
                    return msg
                }
                // At EOF this returns null, even when a partial message is still buffered.
                pending += readSocket() ?: return null
            }
        }

        /**
         * With no cipher, it returns whatever one read produced; with a cipher, it keeps reading
         * until at least one whole frame decrypts and keeps the leftover bytes in raw.
         */
        private fun readSocket(): ByteArray? {
            val buf = ByteArray(16384)
            while (true) {
                val n = input.read(buf)
                if (n < 0) return null
                // The cipher is read on every pass, so installing one after pair-verify takes
                // effect on the next read of the same connection.
                val c = cipher ?: return buf.copyOf(n)
                val d = c.decrypt(raw + buf.copyOf(n))
                raw = d.rest
                if (d.data.isNotEmpty()) return d.data
            }
        }

        /**
         * closed is set before the socket closes, so reader threads that then fail see it and stay
         * silent.
         */
        fun close() {
            closed = true
            runCatching { socket.close() }
        }
    }

    /** RTSP 风格消息：首行、头、体。 */
    internal class Message(val startLine: String, val headers: Map<String, String>, val body: ByteArray) {
        /**
         * Second space-separated token of the start line: "RTSP/1.0 200 OK" gives 200, while a
         * request line such as "POST /command RTSP/1.0" gives 0.
         */
        val status: Int get() = startLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
        val isResponse: Boolean get() = startLine.startsWith("RTSP/") || startLine.startsWith("HTTP/")

        /**
         * An empty body, or a plist whose root is not a dictionary, yields an empty map.
         */
        fun plist(): Map<String, Any?> {
            if (body.isEmpty()) return emptyMap()
            @Suppress("UNCHECKED_CAST")
            return BinaryPlist.parse(body) as? Map<String, Any?> ?: emptyMap()
        }

        companion object {
            /**
             * Content-Length is always appended last, with 0 for an empty body; header names are
             * written exactly as given.
             */
            fun encode(startLine: String, headers: List<Pair<String, String>>, body: ByteArray): ByteArray {
                val head = StringBuilder(startLine).append("\r\n")
                for ((k, v) in headers) head.append(k).append(": ").append(v).append("\r\n")
                head.append("Content-Length: ").append(body.size).append("\r\n\r\n")
                return head.toString().toByteArray(Charsets.UTF_8) + body
            }

            /** 缓冲里凑齐一条消息时返回它与所占字节数。 */
            fun parse(buf: ByteArray): Pair<Message, Int>? {
                // Index of the first CRLFCRLF; a buffer shorter than four bytes gives an empty
                // loop range and so null.
                var end = -1
                for (i in 0..buf.size - 4) {
                    if (buf[i] == '\r'.code.toByte() && buf[i + 1] == '\n'.code.toByte() &&
                        buf[i + 2] == '\r'.code.toByte() && buf[i + 3] == '\n'.code.toByte()) { end = i; break }
                }
                // The header block is not complete yet.
                if (end < 0) return null
                val lines = String(buf, 0, end, Charsets.UTF_8).split("\r\n")
                // Header names are lowercased, so lookups must use names such as "content-length"
                // and "cseq"; lines with no colon, or one at position 0, are dropped, and for
                // repeated names the last one wins.
                val headers = lines.drop(1).mapNotNull { line ->
                    val at = line.indexOf(':')
                    if (at <= 0) null else line.substring(0, at).trim().lowercase(Locale.ROOT) to line.substring(at + 1).trim()
                }.toMap()
                // A missing or unparseable length means an empty body.
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                // Example: headers end at index 40 with Content-Length 5, so 49 bytes are needed
                // and 49 is returned as the number used.
                if (buf.size < end + 4 + length) return null
                return Message(lines[0], headers, buf.copyOfRange(end + 4, end + 4 + length)) to end + 4 + length
            }
        }
    }

    /** 车机不接受配对（/pair-* 应答 404/405/501）。 */
    private class PairingDeclinedException(message: String) : IOException(message)

    /**
     * Source for connection IDs, per-stream keys and the controller's Ed25519 key.
     */
    private val random = SecureRandom()
    /**
     * Guards control and cseq; every request holds it from write until its reply is read.
     */
    private val lock = Any()
    private var control: Conn? = null
    /**
     * Incremented before each request, so the first CSeq sent is 1.
     */
    private var cseq = 0
    /**
     * Fixed for the life of this client and embedded in every session URI.
     */
    private var sessionUuid = UUID.randomUUID().toString().uppercase(Locale.ROOT)
    /**
     * The /info dictionary stored by runSetup; the audio profile methods and receiverIdentity read
     * it, and they see nothing before runSetup has run.
     */
    private var info: Map<String, Any?>? = null
    private var eventConn: Conn? = null
    private var tunnel: IapTunnelClient? = null
    private var timing: TimingServer? = null
    /**
     * Made true by connectEventChannel and false by close(); the keep-alive and feedback loops and
     * the iAP2 link's liveness check depend on it.
     */
    @Volatile private var sessionAlive = false
    /**
     * Null until connectEventChannel runs, and until then the iAP forwarding methods do nothing.
     */
    @Volatile private var iapLink: VirtualIap2Link? = null
    /**
     * A single daemon thread, so volume and control-channel iAP posts run one at a time in the
     * order submitted.
     */
    private val poster = Executors.newSingleThreadExecutor { r -> Thread(r, "airplay-post").apply { isDaemon = true } }

    /**
     * The channel the pairing clients use: each TLV exchange is a POST; 404/405/501 become
     * PairingDeclinedException, which pairWithin treats as unsupported pairing, while other
     * non-200 replies are ordinary IOExceptions that it may retry.
     */
    private val transport = object : TlvTransport {
        override fun exchange(path: String, body: ByteArray): ByteArray {
            val resp = request("POST", path, body, "application/octet-stream")
            return when (resp.status) {
                200 -> resp.body
                404, 405, 501 -> throw PairingDeclinedException("$path 应答 ${resp.status}：车机不接受配对")
                else -> throw IOException("$path 应答 ${resp.status}")
            }
        }
    }

    /**
     * Returns whether the endpoint changed; the equality check keeps a refresher that returns the
     * same endpoint from logging. The new endpoint is used only at the next connect().
     */
    fun updateEndpoint(ep: CarPlayEndpoint, reason: String): Boolean {
        if (ep == currentEndpoint) return false
        log("AIRPLAY: 端点更新（$reason）→ ${ep.ipAddresses.firstOrNull()}:${ep.airPlayPort}")
        currentEndpoint = ep
        return true
    }

    /** 关掉控制连接后在 [timeoutMs] 内重新连上（明文）。 */
    fun reconnect(timeoutMs: Long = RECONNECT_TIMEOUT_MS): Boolean {
        // The old connection and any cipher on it are dropped, so the new connection starts in
        // plaintext.
        closeControl()
        val deadline = System.currentTimeMillis() + timeoutMs
        var attempt = 0
        // Example with a 10000 ms timeout and a 500 ms gap: a new attempt is started only while
        // now+500 is before the deadline, and onRetry receives 1, 2, ... for each retry.
        while (!cancelled) {
            if (connect()) return true
            if (System.currentTimeMillis() + RECONNECT_GAP_MS >= deadline) break
            attempt++
            onRetry(attempt)
            Thread.sleep(RECONNECT_GAP_MS)
            // The refresh happens after the pause, so the next connect() can use an updated
            // address.
            endpointRefresher(currentEndpoint)?.let { updateEndpoint(it, "重连前刷新") }
        }
        log("AIRPLAY: ${timeoutMs}ms 内未能连上 ${currentEndpoint.ipAddresses}:${currentEndpoint.airPlayPort}")
        return false
    }

    /**
     * Ends the session without setting cancelled; the iAP2 link and the poster are left as they
     * are.
     */
    fun close() {
        sessionAlive = false
        closeControl()
        eventConn?.close()
        eventConn = null
        tunnel = null
        timing?.stop()
        timing = null
    }

    /**
     * Only records the flag; it makes no network call.
     */
    fun skipPairing(reason: String) {
        log("AIRPLAY: 跳过配对——$reason")
        pairingUnsupported = true
    }

    /**
     * Pairs within a 30 s window on the current connection, opening one if none exists.
     */
    fun runPairing(): PairVerifyClient.ControlKeys? = pairWithin(PAIRING_WINDOW_MS)

    /**
     * reconnect gets timeoutMs, and pairing then gets a fresh window of the same length, so the
     * whole call can take about twice timeoutMs.
     */
    fun retryWithPairing(timeoutMs: Long): PairVerifyClient.ControlKeys? {
        log("AIRPLAY: 明文会话未通过——在 ${timeoutMs}ms 内改走配对")
        if (!reconnect(timeoutMs)) return null
        return pairWithin(timeoutMs)
    }

    /**
     * Only closes the control connection; the next connect() opens a plaintext one, and the
     * pairing flags stay as they are.
     */
    fun retryWithoutEncryption(reason: String) {
        log("AIRPLAY: 放弃加密，改用明文会话（$reason）")
        closeControl()
    }

    private fun pairWithin(windowMs: Long): PairVerifyClient.ControlKeys? {
        pairingInProgress = true
        attemptedPairing = true
        val deadline = System.currentTimeMillis() + windowMs
        var attempt = 0
        try {
            while (!cancelled) {
                var failure: String
                try {
                    // An existing connection is reused; connect() runs only when none is open.
                    if (control == null && !connect()) throw IOException("控制连接未建立")
                    return pairOnce()
                } catch (e: PairingRejectedException) {
                    // Recorded for every rejection, before deciding whether to retry.
                    pairingTrouble = PairingTrouble(e.stage, e.code, e.rawCode, e.deterministic, PairingPolicy.advice(e.stage, e.code))
                    if (e.stage == PairingStage.PAIR_SETUP) pairSetupRejected = true
                    log("AIRPLAY: ${e.message}")
                    // A deterministic rejection ends pairing at once and marks it terminal.
                    if (e.deterministic) {
                        pairingTerminal = true
                        return null
                    }
                    // When policy forbids retrying the same stage, this returns null without
                    // marking it terminal.
                    if (!PairingPolicy.shouldRetrySameStage(e.code)) return null
                    failure = e.message ?: ""
                } catch (e: PairingDeclinedException) {
                    // A receiver that declines pairing is not retried.
                    log("AIRPLAY: ${e.message}")
                    pairingUnsupported = true
                    return null
                } catch (e: IOException) {
                    failure = e.message ?: e.javaClass.simpleName
                    log("AIRPLAY: 配对失败 - $failure")
                }
                // 5000 ms after a failure mentioning 403, otherwise 500 ms.
                val backoff = pairingRetryBackoffMs(failure)
                // Gives up when the pause would reach the deadline; for example 29.6 s into a 30 s
                // window a 500 ms pause already stops.
                if (System.currentTimeMillis() + backoff >= deadline) {
                    if (failure.contains("403")) pairingForbidden = true
                    return null
                }
                attempt++
                onRetry(attempt)
                // The connection is dropped before the pause, so the next pass connects fresh
                // through the control == null check.
                closeControl()
                Thread.sleep(backoff)
                endpointRefresher(currentEndpoint)?.let { updateEndpoint(it, "重试前刷新") }
            }
            // Reached only once cancelled is set.
            return null
        } finally {
            pairingInProgress = false
        }
    }

    /** 记得这台车机：先 pair-verify；否则（或被拒）pair-setup 后再 pair-verify。 */
    private fun pairOnce(): PairVerifyClient.ControlKeys {
        // Creates and stores the controller identity on first use.
        val identity = controllerIdentity()
        // Key under which this receiver's public key is remembered, built from the endpoint's
        // public key, device identifier and SSID.
        val key = receiverKey()
        val prefs = prefs()
        // A stored hex public key means this receiver was paired before, so pair-verify is tried
        // first.
        prefs.getString(RECEIVER_PREFIX + key, null)?.let { known ->
            try {
                log("AIRPLAY: 已与该车机配对过——直接 pair-verify")
                return verify(identity, hex(known))
            } catch (e: PairingRejectedException) {
                // Only an authentication failure at the verify stage falls through to a new
                // pair-setup; every other error goes up to pairWithin.
                if (e.stage != PairingStage.PAIR_VERIFY || e.code != PairingErrorCode.AUTHENTICATION) throw e
                log("AIRPLAY: 车机已不认旧配对（${e.message}）——重新 pair-setup")
                // The stale key is forgotten and pair-setup starts on a new connection.
                prefs.edit().remove(RECEIVER_PREFIX + key).apply()
                closeControl()
                if (!connect()) throw IOException("重连失败")
            }
        }
        // run() may return null, in which case nothing is stored and verify gets a null receiver
        // key.
        val receiver = try {
            PairSetupClient(identity, transport, log).run()
        } catch (e: PairingRejectedException) {
            // Only rejections the policy marks for the paired-device fast path are caught here;
            // the rest propagate.
            if (!PairingPolicy.shouldTryPairedFastPath(e.stage, e.code)) throw e
            log("AIRPLAY: pair-setup 认证失败——试「已配对设备」快路径 pair-verify")
            closeControl()
            if (!connect()) throw e
            // If this verify fails with an IOException, the original pair-setup rejection is
            // rethrown, so pairWithin sees the setup-stage error.
            return try { verify(identity, null) } catch (_: IOException) { throw e }
        }
        // The key is saved before verify runs, so it stays stored even when the verify that
        // follows fails.
        receiver?.let { prefs.edit().putString(RECEIVER_PREFIX + key, it.publicKey.toHexString()).apply() }
        return verify(identity, receiver?.publicKey)
    }

    /**
     * After a successful verify, the cipher is installed on the current control connection, if one
     * is open, and every later request and reply on it is encrypted.
     */
    private fun verify(identity: ControllerIdentity, receiverPk: ByteArray?): PairVerifyClient.ControlKeys {
        val keys = PairVerifyClient(identity, transport, log).run(receiverPk)
        control?.cipher = ControlCipher(keys.phoneReadKey, keys.phoneWriteKey)
        log("AIRPLAY: 控制通道已加密")
        return keys
    }

    /**
     * Connects if needed, reads /info, picks the screen and size, then sends the session SETUP;
     * any IOException is logged and yields null.
     */
    fun runSetup(): SetupInfo? = try {
        if (control == null && !connect()) throw IOException("控制连接未建立")
        val root = get("/info")
        info = root
        val screen = CarDisplayGeometry.select(CarDisplayGeometry.screens(root))
        val size = CarDisplayGeometry.fromInfo(root)
        val metrics = context.resources.displayMetrics
        // Without a car-reported size, the phone's long side becomes the width: a 1080×2400 phone
        // gives 2400×1080.
        val width = size?.width ?: maxOf(metrics.widthPixels, metrics.heightPixels)
        val height = size?.height ?: minOf(metrics.widthPixels, metrics.heightPixels)
        log("AIRPLAY: /info ${CarDisplayGeometry.describe(CarDisplayGeometry.screens(root))} → ${size?.source ?: "未通告，用手机横屏"}")
        // The timing server is started once and reused by later runSetup calls.
        val server = timing ?: TimingServer(log).also { it.start(); timing = it }
        val body = linkedMapOf<String, Any?>(
            "sessionUUID" to sessionUuid,
            "deviceID" to controllerIdentity().pairingId,
            "timingProtocol" to "NTP",
            "timingPort" to server.port.toLong(),
            "name" to android.os.Build.MODEL.orEmpty(),
        )
        // "et" is sent only on a connection with no cipher.
        if (control?.cipher == null) body["et"] = 0L
        // setup() returns null for a non-200 reply or an IO failure; throwing here routes both
        // into the catch below.
        val resp = setup(body) ?: throw IOException("SETUP 被拒绝")
        // Non-dictionary entries in hidDevices are ignored.
        val hid = (resp["hidDevices"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val uuids = hid.mapNotNull { it["uuid"]?.toString() }
        // Only entries with both a uuid and a byte-array descriptor are kept, so this map can have
        // fewer keys than uuids has entries.
        val descriptors = hid.mapNotNull { d ->
            val id = d["uuid"]?.toString() ?: return@mapNotNull null
            (d["hidDescriptor"] as? ByteArray)?.let { id to it }
        }.toMap()
        SetupInfo(
            hidDeviceUuids = uuids,
            hidDescriptors = descriptors,
            displayUuid = screen?.uuid,
            keepAlivePort = (resp["keepAlivePort"] as? Number)?.toInt(),
            displayWidth = width,
            displayHeight = height,
            displayFromCar = size != null,
            maxFps = screen?.maxFps ?: 0,
            keepAliveSendStatsAsBody = resp["keepAliveSendStatsAsBody"] == true,
            eventPort = (resp["eventPort"] as? Number)?.toInt() ?: 0,
        ).also { log("AIRPLAY: ✓ SETUP 通过（${width}×${height}，HID ${uuids.size} 个，eventPort=${it.eventPort}）") }
    } catch (e: IOException) {
        log("AIRPLAY: SETUP 失败 - ${e.message}")
        null
    }

    fun connectEventChannel(secret: ByteArray?, setup: SetupInfo, onEvent: (Map<String, Any?>) -> Unit) {
        // With no active host, nothing is set up, not even the iAP2 link.
        val host = activeHost ?: return
        // sessionAlive and the iAP2 link are set before the event port check, so the keep-alive,
        // feedback and tunnel paths work even without an event channel.
        sessionAlive = true
        iapLink = VirtualIap2Link(
            log, SendIapFunction(this), PostControlIapFunction(this), { tunnel }, { sessionAlive && !cancelled },
            context, nowPlayingProvider = { nowPlayingSource?.invoke() },
            isBuickB233 = currentEndpoint.isBuickB233, callStateProvider = { callStateSource?.invoke() ?: 0 },
        ).also { it.onMediaKey = { code -> onMediaKey?.invoke(code) } }
        if (setup.eventPort <= 0) {
            log("EVENT: SETUP 未给事件端口——无事件通道")
            return
        }
        val conn = try {
            Conn(Socket().apply { connect(InetSocketAddress(host, setup.eventPort), CONNECT_TIMEOUT_MS); tcpNoDelay = true })
        } catch (e: IOException) {
            log("EVENT: 事件通道连接失败 - ${e.message}")
            return
        }
        // With a shared secret, both directions are keyed by HKDF-SHA512 over the pair-verify
        // secret with "Events-Salt"; without one, the channel stays plaintext.
        if (secret != null) {
            conn.cipher = ControlCipher(
                AirPlayCrypto.hkdfSha512(secret, "Events-Salt".toByteArray(), "Events-Write-Encryption-Key".toByteArray()),
                AirPlayCrypto.hkdfSha512(secret, "Events-Salt".toByteArray(), "Events-Read-Encryption-Key".toByteArray()),
            )
        }
        eventConn = conn
        log("EVENT: 事件通道已连 $host:${setup.eventPort}${if (secret != null) "（加密）" else ""}")
        // Reader thread: each request from the car is acknowledged with 200 and its own CSeq
        // before its plist reaches onEvent; the loop ends on EOF, cancel or close.
        Thread({
            try {
                while (!cancelled && !conn.closed) {
                    val msg = conn.readMessage() ?: break
                    // Responses arriving on the event channel are not acknowledged and are
                    // dropped.
                    if (msg.isResponse) continue
                    conn.write(Message.encode("RTSP/1.0 200 OK", listOf("CSeq" to (msg.headers["cseq"] ?: "0")), ByteArray(0)))
                    onEvent(msg.plist())
                }
            } catch (e: Exception) {
                if (!conn.closed) log("EVENT: 事件通道结束 - ${e.message}")
            }
        }, "airplay-events").apply { isDaemon = true }.start()
    }

    /** 声明手机接管屏幕与主音频。 */
    fun assertModes() {
        // command() logs failures and never throws them, so the caller cannot tell whether the
        // modes were accepted.
        command("changeModes", mapOf("resources" to listOf(
            mapOf("resourceID" to 1L, "transferType" to 1L),
            mapOf("resourceID" to 2L, "transferType" to 1L),
        )))
    }

    fun sendHidSetInputMode(uuid: String, mode: Int) {
        // The mode is sent as a Long, the integer type used in every plist body here.
        command("hidSetInputMode", mapOf("uuid" to uuid, "hidInputMode" to mode.toLong()))
    }

    fun runScreenStream(secret: ByteArray?, displayUuid: String?): ScreenStreamInfo? {
        // Masking the sign bit keeps the ID non-negative; the same value goes into the SETUP and
        // the key derivation, so both sides derive the same key.
        val connectionId = random.nextLong() and Long.MAX_VALUE
        val stream = linkedMapOf<String, Any?>("type" to STREAM_SCREEN, "streamConnectionID" to connectionId)
        displayUuid?.let { stream["displayUUID"] = it }
        // streamPort gives null when the reply has no entry of this type or its port is not
        // positive.
        val port = streamPort(setup(mapOf("streams" to listOf(stream))), STREAM_SCREEN) ?: run {
            log("VIDEO: 屏幕流 SETUP 未给 dataPort")
            return null
        }
        // With a secret, ChaCha20-Poly1305 is keyed from the secret and connection ID; otherwise
        // AES-CTR keys are derived from AirPlayStreamKeys.ZERO_SESSION_KEY and the same ID.
        val cipher = if (secret != null) {
            StreamFrameCipher.ChaCha(AirPlayStreamKeys.chachaStreamKey(secret, connectionId))
        } else {
            val (key, iv) = AirPlayStreamKeys.aesStreamKeys(AirPlayStreamKeys.ZERO_SESSION_KEY, connectionId)
            StreamFrameCipher.AesCtr(key, iv)
        }
        log("VIDEO: 屏幕流 dataPort=$port（${if (secret != null) "ChaCha20-Poly1305" else "AES-128-CTR"}）")
        return ScreenStreamInfo(port, cipher)
    }

    /** 每秒向车机保活端口发一个 UDP 包（NTP 时间戳），直到会话关闭。 */
    fun startKeepAlive(host: String, port: Int) {
        // The loop checks sessionAlive before each send, so when called before connectEventChannel
        // it exits without sending.
        Thread({
            try {
                DatagramSocket().use { socket ->
                    val address = InetAddress.getByName(host)
                    while (sessionAlive && !cancelled) {
                        // The timestamp comes from System.nanoTime, a monotonic clock, not wall
                        // time.
                        val stamp = TimingServer.ntpFromNanos(System.nanoTime())
                        socket.send(DatagramPacket(stamp, stamp.size, address, port))
                        Thread.sleep(KEEP_ALIVE_INTERVAL_MS)
                    }
                }
            } catch (e: Exception) {
                log("KEEPALIVE: 结束 - ${e.message}")
            }
        }, "airplay-keepalive").apply { isDaemon = true }.start()
    }

    /** 每 2 秒 POST /feedback，车机据此判定发送端仍在。 */
    fun startFeedbackLoop() {
        // It sleeps first and checks again, so no feedback is posted after close() during a pause;
        // each post shares the locked control connection, and one failure ends the loop.
        Thread({
            try {
                while (sessionAlive && !cancelled) {
                    Thread.sleep(FEEDBACK_INTERVAL_MS)
                    if (!sessionAlive || cancelled) break
                    request("POST", "/feedback", ByteArray(0), null)
                }
            } catch (e: Exception) {
                if (sessionAlive) log("FEEDBACK: 结束 - ${e.message}")
            }
        }, "airplay-feedback").apply { isDaemon = true }.start()
    }

    fun runIapTunnel(secret: ByteArray?): IapTunnelClient? {
        // Needs the link built by connectEventChannel; without it there is no tunnel and no
        // fallback.
        val link = iapLink ?: return null
        val host = activeHost
        // A plaintext session or missing host sends iAP2 over the control channel instead.
        if (secret == null || host == null) {
            log("TUNNEL: 明文会话无隧道——iAP2 走控制通道")
            link.armMib3()
            return null
        }
        // A new random ID for the tunnel; the salt and the stream key below both include it.
        val connectionId = random.nextLong() and Long.MAX_VALUE
        val port = streamPort(setup(mapOf("streams" to listOf(
            mapOf("type" to STREAM_IAP_TUNNEL, "streamConnectionID" to connectionId)))), STREAM_IAP_TUNNEL)
        val conn = port?.let {
            try {
                Conn(Socket().apply { connect(InetSocketAddress(host, it), CONNECT_TIMEOUT_MS); tcpNoDelay = true })
            } catch (e: IOException) {
                log("TUNNEL: 连接失败 - ${e.message}"); null
            }
        }
        if (conn == null) {
            log("TUNNEL: 车机未开 iAP2 隧道——iAP2 走控制通道")
            link.armMib3()
            return null
        }
        // Read key: HKDF-SHA512 with a salt of "DataStream-Salt" followed by the decimal ID, for
        // example "DataStream-Salt12345"; write key: chachaStreamKey with the same ID.
        conn.cipher = ControlCipher(
            AirPlayCrypto.hkdfSha512(secret, "DataStream-Salt$connectionId".toByteArray(), "DataStream-Input-Encryption-Key".toByteArray()),
            AirPlayStreamKeys.chachaStreamKey(secret, connectionId),
        )
        val client = IapTunnelClient(conn)
        // tunnel is assigned before link.begin(), so the link's tunnel provider already returns
        // this client.
        tunnel = client
        link.begin()
        // Pumping starts only after the link has begun, so early car bytes reach a started link.
        Thread({ client.pump() }, "airplay-iap-tunnel").apply { isDaemon = true }.start()
        log("TUNNEL: iAP2 隧道已连 $host:$port")
        return client
    }

    /**
     * Only the status is logged; an IOException from request propagates to the caller.
     */
    fun record() {
        val resp = request("RECORD", sessionUri(), ByteArray(0), null)
        log("AIRPLAY: RECORD → ${resp.status}")
    }

    fun onIapEventBytes(data: ByteArray) {
        // Does nothing until connectEventChannel has created the link.
        iapLink?.onCarBytes(data)
    }

    fun pushNowPlaying() {
        iapLink?.pushNowPlaying()
    }

    fun pushCallState() {
        iapLink?.pushCallState()
    }

    /** 把手机当前媒体音量告诉车机（SET_PARAMETER volume，dB：-30..0，静音 -144）。 */
    fun refreshVolume(reason: String) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        // Clamped to at least 1 so the division below cannot divide by zero.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        val level = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Example with max 15: level 5 gives -30+30×5/15 = -20 dB, level 15 gives 0 dB, and level
        // 0 is sent as -144.
        val db = if (level == 0) -144.0 else -30.0 + 30.0 * level / max
        // Locale.ROOT keeps the decimal point a dot whatever the phone's locale.
        val body = String.format(Locale.ROOT, "volume: %.6f\r\n", db).toByteArray()
        // Runs on the poster thread, so the caller never waits on the control lock or the network.
        poster.execute {
            runCatching { request("SET_PARAMETER", sessionUri(), body, "text/parameters") }
                .onSuccess { log("AIRPLAY: 音量 ${"%.1f".format(Locale.ROOT, db)}dB 已同步（$reason）→ ${it.status}") }
                .onFailure { log("AIRPLAY: 音量同步失败（$reason）- ${it.message}") }
        }
    }

    fun receiverIdentity(): String {
        // Joins /info's name and model with the first non-null of device identifier, public key or
        // SSID; null parts are skipped, so before runSetup only the endpoint part appears.
        val ep = currentEndpoint
        return listOfNotNull(info?.get("name")?.toString(), info?.get("model")?.toString(),
            ep.deviceIdentifier ?: ep.publicKey ?: ep.ssid).joinToString(" ")
    }

    /** 媒体输出档：AAC-LC 优先（[preferCompat] 时 PCM 优先），按音频类型优先级排。 */
    fun audioCandidates(preferCompat: Boolean): List<AudioProfile> {
        // Only media and default output profiles; with preferCompat false, AAC-LC profiles move
        // ahead of PCM.
        val all = audioProfiles(input = false).filter { it.audioType in MEDIA_TYPES }
        val byCodec = all.sortedBy { if ((it.codec == AudioCodec.PCM) == preferCompat) 0 else 1 }
        // Kotlin's sorts are stable, so among profiles that the comparator ranks equal the codec
        // order from the previous line is kept.
        return byCodec.sortedWith(AudioPriorityComparator { MEDIA_TYPES.indexOf(it) })
    }

    /**
     * Call playback profiles: outputs whose audioType is telephony.
     */
    fun callCandidates(): List<AudioProfile> = audioProfiles(input = false).filter { it.audioType == TELEPHONY }

    /**
     * Microphone profiles: telephony inputs taken from the audioInputFormats bitmaps.
     */
    fun microphoneCandidates(): List<AudioProfile> = audioProfiles(input = true).filter { it.audioType == TELEPHONY }

    fun runAudioStream(secret: ByteArray, profile: AudioProfile, tuning: AudioTuning): AudioStreamInfo? {
        // A new random 32-byte key for every stream, sent as "shk" and returned for the caller's
        // encoder.
        val streamKey = ByteArray(32).also { random.nextBytes(it) }
        val stream = linkedMapOf<String, Any?>(
            "type" to profile.streamType,
            "audioType" to profile.audioType,
            "audioFormat" to profile.formatBit,
            "ct" to if (profile.codec == AudioCodec.AAC_LC) 4L else 1L,
            "sr" to profile.sampleRate.toLong(),
            "latencyMs" to profile.latencyMs,
            "shk" to streamKey,
            "isInput" to profile.isInput,
        )
        // spf is sent only when the tuning sets it.
        tuning.spf?.let { stream["spf"] = it.toLong() }
        val resp = setup(mapOf("streams" to listOf(stream)))
        // The stream entry is matched by the requested stream type; other entries in the reply are
        // ignored.
        val entry = (resp?.get("streams") as? List<*>)?.filterIsInstance<Map<*, *>>()
            ?.firstOrNull { (it["type"] as? Number)?.toLong() == profile.streamType }
        val dataPort = (entry?.get("dataPort") as? Number)?.toInt()
        if (dataPort == null || dataPort <= 0) {
            log("AUDIO: ${profile.label} SETUP 未给 dataPort")
            return null
        }
        // 0 when the receiver gives no control port.
        val controlPort = (entry["controlPort"] as? Number)?.toInt() ?: 0
        log("AUDIO: ${profile.label} dataPort=$dataPort controlPort=$controlPort")
        return AudioStreamInfo(dataPort, controlPort, streamKey, profile.sampleRate)
    }

    /**
     * Writes the command straight to the event connection and does not wait for a reply; returns
     * false when there is no event channel or the write fails.
     */
    internal fun sendIap(bytes: ByteArray): Boolean {
        val conn = eventConn ?: return false
        return try {
            conn.write(commandMessage("iAPSendMessage", mapOf("data" to bytes)))
            true
        } catch (e: IOException) {
            log("EVENT: iAP 写入失败 - ${e.message}")
            false
        }
    }

    internal fun postControlIap(bytes: ByteArray) {
        // Queued on poster and sent as a normal control request that waits for its reply; failures
        // are only logged by command().
        poster.execute { command("iAPSendMessage", mapOf("data" to bytes)) }
    }

    // ---- 连接与请求 ----

    private fun connect(): Boolean {
        // Tries candidate hosts in order with a 3 s timeout each; the first success wins and
        // starts with no cipher.
        val ep = currentEndpoint
        for (host in EndpointHosts.candidates(ep.ipAddresses)) {
            try {
                val s = Socket()
                s.connect(InetSocketAddress(host, ep.airPlayPort), CONNECT_TIMEOUT_MS)
                s.tcpNoDelay = true
                // Assigned under the lock so a request running on another thread never sees a
                // half-replaced connection.
                synchronized(lock) { control = Conn(s) }
                activeHost = host
                log("AIRPLAY: 控制连接已连 $host:${ep.airPlayPort}")
                return true
            } catch (e: IOException) {
                log("AIRPLAY: 连接 $host:${ep.airPlayPort} 失败 - ${e.message}")
            }
        }
        return false
    }

    private fun closeControl() {
        // Held under the lock, so a request in progress finishes or fails before the connection
        // goes away.
        synchronized(lock) {
            control?.close()
            control = null
        }
    }

    /**
     * Write and read happen under one lock, so only one request is ever outstanding and each reply
     * matches its request.
     */
    private fun request(method: String, uri: String, body: ByteArray, contentType: String?): Message =
        synchronized(lock) {
            val conn = control ?: throw IOException("控制连接未建立")
            val headers = ArrayList<Pair<String, String>>()
            headers += "CSeq" to (++cseq).toString()
            contentType?.let { headers += "Content-Type" to it }
            try {
                conn.write(Message.encode("$method $uri RTSP/1.0", headers, body))
                conn.readMessage() ?: throw IOException("$method $uri：车机关闭了连接")
            } catch (e: IOException) {
                closeControl()
                throw e
            } catch (e: org.bouncycastle.crypto.InvalidCipherTextException) {
                closeControl()
                throw IOException("$method $uri：解密失败", e)
            }
        }

    private fun get(path: String): Map<String, Any?> {
        val resp = request("GET", path, ByteArray(0), null)
        // Any status other than 200 is an error, so /info failures abort runSetup.
        if (resp.status != 200) throw IOException("GET $path 应答 ${resp.status}")
        return resp.plist()
    }

    /**
     * Returns null and logs for both a non-200 reply and an IO failure, so callers cannot tell
     * them apart.
     */
    private fun setup(body: Map<String, Any?>): Map<String, Any?>? = try {
        val resp = request("SETUP", sessionUri(), BinaryPlist.encode(body), PLIST)
        if (resp.status == 200) resp.plist() else {
            log("AIRPLAY: SETUP 应答 ${resp.status}")
            null
        }
    } catch (e: IOException) {
        log("AIRPLAY: SETUP 失败 - ${e.message}")
        null
    }

    /**
     * Never throws IOException: failures and non-200 replies are logged and dropped.
     */
    private fun command(type: String, params: Map<String, Any?>) {
        try {
            val resp = request("POST", "/command", BinaryPlist.encode(mapOf("type" to type, "params" to params)), PLIST)
            if (resp.status != 200) log("AIRPLAY: 命令 $type 应答 ${resp.status}")
        } catch (e: IOException) {
            log("AIRPLAY: 命令 $type 失败 - ${e.message}")
        }
    }

    /**
     * Built without a CSeq header for writing on the event connection, where no reply is read.
     */
    private fun commandMessage(type: String, params: Map<String, Any?>): ByteArray =
        Message.encode("POST /command RTSP/1.0", listOf("Content-Type" to PLIST),
            BinaryPlist.encode(mapOf("type" to type, "params" to params)))

    private fun sessionUri(): String = "rtsp://${activeHost ?: "localhost"}/$sessionUuid"

    /**
     * The first stream entry of the requested type supplies its dataPort, and zero or negative
     * ports become null.
     */
    private fun streamPort(resp: Map<String, Any?>?, type: Long): Int? =
        (resp?.get("streams") as? List<*>)?.filterIsInstance<Map<*, *>>()
            ?.firstOrNull { (it["type"] as? Number)?.toLong() == type }
            ?.let { (it["dataPort"] as? Number)?.toInt() }?.takeIf { it > 0 }

    /** /info 的 audioFormats：每项 type（流类型）、audioType、输入/输出格式位图。 */
    private fun audioProfiles(input: Boolean): List<AudioProfile> {
        // Reads the stored /info, so every list is empty before runSetup.
        val formats = (info?.get("audioFormats") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        val latencies = (info?.get("audioLatencies") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
        return formats.flatMap { f ->
            val type = (f["type"] as? Number)?.toLong() ?: 100L
            val audioType = f["audioType"]?.toString() ?: "default"
            val bits = (f[if (input) "audioInputFormats" else "audioOutputFormats"] as? Number)?.toLong() ?: 0L
            // Latency is taken from the audioLatencies entry with the same type and audioType; if
            // none matches, 0 ms is used.
            val latencyMicros = latencies.firstOrNull {
                (it["type"] as? Number)?.toLong() == type && it["audioType"]?.toString() == audioType
            }?.get(if (input) "inputLatencyMicros" else "outputLatencyMicros") as? Number
            // One profile per FORMATS bit set in the bitmap, in FORMATS order; latency
            // microseconds become whole milliseconds, so 45999 µs gives 45 ms.
            FORMATS.filter { (bit, _) -> bits and bit != 0L }.map { (bit, spec) ->
                AudioProfile(audioType, bit, spec.first, (latencyMicros?.toLong() ?: 0L) / 1000L, type, spec.second, input)
            }
        }
    }

    // ---- 本机控制端身份与已配对车机 ----

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Depends on the current endpoint, so an updated endpoint can map to another stored receiver
     * key.
     */
    private fun receiverKey(): String =
        PairingMemory.receiverKey(currentEndpoint.publicKey, currentEndpoint.deviceIdentifier, currentEndpoint.ssid)

    /**
     * The pairing ID and Ed25519 seed are kept as strings in preferences; the public key is
     * derived again from the seed on every call.
     */
    private fun controllerIdentity(): ControllerIdentity {
        val p = prefs()
        val id = p.getString(KEY_ID, null)
        val sk = p.getString(KEY_SK, null)
        if (id != null && sk != null) {
            val seed = hex(sk)
            return ControllerIdentity(id, seed, Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded)
        }
        // First use creates a new key and ID and saves them with apply(), which writes
        // asynchronously.
        val key = Ed25519PrivateKeyParameters(random)
        val newId = UUID.randomUUID().toString().uppercase(Locale.ROOT)
        p.edit().putString(KEY_ID, newId).putString(KEY_SK, key.encoded.toHexString()).apply()
        return ControllerIdentity(newId, key.encoded, key.generatePublicKey().encoded)
    }

    /**
     * Two hex digits per byte: "0aff" gives 0x0A, 0xFF; an odd trailing digit is dropped and
     * non-hex text throws NumberFormatException.
     */
    private fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    companion object {
        private const val PLIST = "application/x-apple-binary-plist"
        private const val PREFS = "airplay_controller"
        private const val KEY_ID = "pairing_id"
        private const val KEY_SK = "ltsk"
        private const val RECEIVER_PREFIX = "receiver_"
        /**
         * Per-host connect timeout, used for the control, event and tunnel sockets.
         */
        private const val CONNECT_TIMEOUT_MS = 3000
        private const val RECONNECT_TIMEOUT_MS = 10_000L
        private const val RECONNECT_GAP_MS = 500L
        /**
         * Pairing window for runPairing; retryWithPairing uses its own timeout instead.
         */
        private const val PAIRING_WINDOW_MS = 30_000L
        private const val KEEP_ALIVE_INTERVAL_MS = 1000L
        private const val FEEDBACK_INTERVAL_MS = 2000L
        /**
         * Screen stream type, sent in the SETUP and used to find its port in the reply.
         */
        private const val STREAM_SCREEN = 110L
        /**
         * iAP2 tunnel stream type, used the same way in runIapTunnel.
         */
        private const val STREAM_IAP_TUNNEL = 130L
        private const val TELEPHONY = "telephony"
        /**
         * The order sets priority: an index lower in this list sorts first in audioCandidates.
         */
        private val MEDIA_TYPES = listOf("media", "default")

        /** 格式位 → (采样率, 编码)。 */
        private val FORMATS: List<Pair<Long, Pair<Int, AudioCodec>>> = listOf(
            0x800000L to (48000 to AudioCodec.AAC_LC),
            0x400000L to (44100 to AudioCodec.AAC_LC),
            0x8000L to (48000 to AudioCodec.PCM),
            0x800L to (44100 to AudioCodec.PCM),
            0x20L to (16000 to AudioCodec.PCM),
            0x10L to (16000 to AudioCodec.PCM),
        )
    }
}

/**
 * Retry delay in milliseconds after a failed pairing attempt: longer when the failure message
 * mentions a `403`.
 */
fun pairingRetryBackoffMs(failureMessage: String): Long =
    if (failureMessage.contains("403")) 5.seconds.inWholeMilliseconds else 500L
