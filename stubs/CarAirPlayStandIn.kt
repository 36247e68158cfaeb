// A stand-in for the car head unit's AirPlay receiver, for tests and the start command.
// It listens on 127.0.0.1 (a port chosen at start), answers /info, pair-setup and pair-verify
// (the receiver's side, with the PIN and identity it is given), SETUP, RECORD and the phone's
// commands, taps the picture and presses play/pause with HID reports on the event channel once
// frames arrive, and reads the screen stream, the iAP2 tunnel and the audio the phone sends,
// decrypting them with the session's keys and counting what arrived; given a CarIap2StandIn, it
// runs the car's iAP2 side over the decrypted tunnel.
package stubs

import io.github.lantevik.carptocar.airplay.AirPlayCrypto
import io.github.lantevik.carptocar.airplay.AirPlayStreamKeys
import io.github.lantevik.carptocar.airplay.BinaryPlist
import io.github.lantevik.carptocar.airplay.ControlCipher
import io.github.lantevik.carptocar.airplay.Srp6aClient
import io.github.lantevik.carptocar.airplay.Tlv8
import io.github.lantevik.carptocar.transport.DuplexStream
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.io.Closeable
import java.io.InputStream
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class CarAirPlayStandIn(
    private val pin: String = Srp6aClient.SETUP_CODE,
    private val declinePairing: Boolean = false,
    private val displayWidth: Int = 1280,
    private val displayHeight: Int = 720,
    private val log: (String) -> Unit = { println("CAR-AIRPLAY: $it") },
) : Closeable {
    val host = "127.0.0.1"
    private val loopback: InetAddress = InetAddress.getByName(host)
    private val server = ServerSocket(0, 16, loopback)
    val port: Int get() = server.localPort

    val receiverId = "StandIn-Car"
    private val identity = Ed25519PrivateKeyParameters(SecureRandom())
    val receiverPublicKey: ByteArray = identity.generatePublicKey().encoded
    private val controllers = ConcurrentHashMap<String, ByteArray>()

    // What arrived, for tests and the start command's log.
    val pairSetupSteps = AtomicInteger()
    val pairVerifySteps = AtomicInteger()
    val setups = AtomicInteger()
    val records = AtomicInteger()
    val feedbacks = AtomicInteger()
    val commands = CopyOnWriteArrayList<String>()
    val hidReportsSent = AtomicInteger()
    @Volatile var videoConfigBytes = 0
    val videoFrames = AtomicInteger()
    val videoBadFrames = AtomicInteger()
    val keepAlives = AtomicInteger()
    val screenKeepAlives = AtomicInteger()
    val tunnelBytes = AtomicInteger()
    val audioPackets = AtomicInteger()
    val audioDecrypted = AtomicInteger()
    val audioSyncPackets = AtomicInteger()

    /** The car's iAP2 side, run over the tunnel once the phone opens it; null: the tunnel is only read and counted. */
    @Volatile var tunnelIap2: CarIap2StandIn? = null

    private val random = SecureRandom()
    private val closeables = CopyOnWriteArrayList<Closeable>()
    private val hidUuid = "0F2E6A1C-5D3B-4E8A-9C7F-1A2B3C4D5E6F"
    private val displayUuid = "7A1B2C3D-4E5F-4061-8293-A4B5C6D7E8F9"

    fun start(): CarAirPlayStandIn {
        thread("accept") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                closeables += s
                thread("control") { Session(s).run() }
            }
        }
        log("listening on $host:$port")
        return this
    }

    /** One line of what arrived so far, for the start command's log. */
    fun summary(): String =
        "pair-setup steps ${pairSetupSteps.get()}, pair-verify steps ${pairVerifySteps.get()}, SETUP ${setups.get()}, " +
            "RECORD ${records.get()}, commands $commands, video config ${videoConfigBytes}B, frames ${videoFrames.get()} " +
            "(${videoBadFrames.get()} undecryptable), keep-alives ${keepAlives.get()}, tunnel ${tunnelBytes.get()}B, " +
            "audio packets ${audioPackets.get()} (${audioDecrypted.get()} decrypted), sync ${audioSyncPackets.get()}"

    override fun close() {
        runCatching { server.close() }
        closeables.forEach { runCatching { it.close() } }
    }

    /** One control connection: its pairing state, its cipher and the session it sets up. */
    private inner class Session(private val socket: Socket) {
        private val reader = MessageReader(socket.getInputStream())
        private var cipher: ControlCipher? = null
        private var sharedSecret: ByteArray? = null
        // pair-setup
        private var salt = ByteArray(0)
        private var verifier = BigInteger.ZERO
        private var b = BigInteger.ZERO
        private var bPub = BigInteger.ZERO
        private var setupKey: ByteArray? = null
        // pair-verify
        private var ephPriv = ByteArray(0)
        private var ephPub = ByteArray(0)
        private var peerEph = ByteArray(0)
        private var verifyShared = ByteArray(0)

        fun run() {
            try {
                while (true) {
                    val msg = reader.read { cipher } ?: break
                    val (method, uri) = msg.startLine.split(' ').let { it[0] to it.getOrElse(1) { "" } }
                    val cseq = msg.headers["cseq"] ?: "0"
                    val (status, body) = handle(method, uri, msg.body)
                    write(response(status, cseq, body))
                    if (uri == "/pair-verify" && verifyDone) {
                        // Everything after M4 is encrypted with the control keys.
                        cipher = ControlCipher(
                            hkdf(verifyShared, "Control-Salt", "Control-Write-Encryption-Key"),
                            hkdf(verifyShared, "Control-Salt", "Control-Read-Encryption-Key"),
                        )
                        sharedSecret = verifyShared
                        verifyDone = false
                        log("control channel encrypted")
                    }
                }
            } catch (e: Exception) {
                log("control connection ended - ${e.message}")
            } finally {
                runCatching { socket.close() }
            }
        }

        private var verifyDone = false

        private fun write(bytes: ByteArray) {
            val out = cipher?.encrypt(bytes) ?: bytes
            socket.getOutputStream().apply { write(out); flush() }
        }

        private fun handle(method: String, uri: String, body: ByteArray): Pair<Int, ByteArray> = when {
            method == "GET" && uri == "/info" -> 200 to BinaryPlist.encode(info())
            uri == "/pair-setup" -> if (declinePairing) 404 to ByteArray(0) else 200 to pairSetup(Tlv8.decode(body))
            uri == "/pair-verify" -> if (declinePairing) 404 to ByteArray(0) else 200 to pairVerify(Tlv8.decode(body))
            method == "SETUP" -> setup(plist(body))
            method == "RECORD" -> { records.incrementAndGet(); 200 to ByteArray(0) }
            method == "POST" && uri == "/feedback" -> { feedbacks.incrementAndGet(); 200 to ByteArray(0) }
            method == "POST" && uri == "/command" -> {
                commands += plist(body)["type"].toString()
                200 to ByteArray(0)
            }
            // SET_PARAMETER is answered 200 and its body is ignored here, whereas an AirPlay
            // receiver applies the parameters it carries, such as volume.
            method == "SET_PARAMETER" -> 200 to ByteArray(0)
            else -> 404 to ByteArray(0)
        }

        private fun info(): Map<String, Any?> = mapOf(
            "name" to "StandIn Car",
            "model" to "StandIn",
            "deviceID" to receiverId,
            "displays" to listOf(mapOf(
                "uuid" to displayUuid, "widthPixels" to displayWidth.toLong(),
                "heightPixels" to displayHeight.toLong(), "maxFPS" to 60L,
            )),
            "audioFormats" to listOf(
                mapOf("type" to 100L, "audioType" to "media", "audioOutputFormats" to (0x800000L or 0x8000L)),
                mapOf("type" to 101L, "audioType" to "telephony", "audioOutputFormats" to 0x20L, "audioInputFormats" to 0x20L),
            ),
        )

        // ---- pair-setup, the receiver's side of SRP-6a ----
        private fun pairSetup(m: Map<Int, ByteArray>): ByteArray {
            pairSetupSteps.incrementAndGet()
            val n = Srp6aClient.modulus()
            val g = Srp6aClient.generator()
            return when (m[6]?.firstOrNull()?.toInt()) {
                1 -> {
                    salt = ByteArray(16).also { random.nextBytes(it) }
                    val x = big(sha(salt, sha(Srp6aClient.USERNAME.toByteArray(), ":".toByteArray(), pin.toByteArray())))
                    verifier = g.modPow(x, n)
                    b = BigInteger(1, ByteArray(32).also { random.nextBytes(it) })
                    bPub = Srp6aClient.multiplier().multiply(verifier).add(g.modPow(b, n)).mod(n)
                    tlv(6 to byteArrayOf(2), 2 to salt, 3 to Srp6aClient.pad(bPub))
                }
                3 -> {
                    val aBytes = m[3] ?: ByteArray(0)
                    val a = big(aBytes)
                    val u = big(sha(Srp6aClient.pad(a), Srp6aClient.pad(bPub)))
                    val s = a.multiply(verifier.modPow(u, n)).mod(n).modPow(b, n)
                    val k = sha(Srp6aClient.toBytes(s))
                    val hn = sha(Srp6aClient.toBytes(n))
                    val hg = sha(Srp6aClient.toBytes(g))
                    val hxor = ByteArray(hn.size) { (hn[it].toInt() xor hg[it].toInt()).toByte() }
                    val m1 = sha(hxor, sha(Srp6aClient.USERNAME.toByteArray()), salt, Srp6aClient.pad(a), Srp6aClient.pad(bPub), k)
                    if (!m1.contentEquals(m[4])) {
                        log("pair-setup M3: proof does not match the PIN")
                        tlv(6 to byteArrayOf(4), 7 to byteArrayOf(2))
                    } else {
                        setupKey = k
                        tlv(6 to byteArrayOf(4), 4 to sha(Srp6aClient.pad(a), m1, k))
                    }
                }
                5 -> {
                    val k = setupKey ?: return tlv(6 to byteArrayOf(6), 7 to byteArrayOf(1))
                    val encKey = hkdf(k, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info")
                    val inner = Tlv8.decode(AirPlayCrypto.chachaOpen(encKey, AirPlayCrypto.nonceLabel("PS-Msg05"), m[5] ?: ByteArray(0)))
                    val id = inner[1] ?: ByteArray(0)
                    val pk = inner[3] ?: ByteArray(0)
                    val signed = hkdf(k, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info") + id + pk
                    if (!AirPlayCrypto.ed25519Verify(pk, signed, inner[10] ?: ByteArray(0))) {
                        return tlv(6 to byteArrayOf(6), 7 to byteArrayOf(2))
                    }
                    controllers[String(id)] = pk
                    log("pair-setup: controller ${String(id)} saved")
                    val accSigned = hkdf(k, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info") +
                        receiverId.toByteArray() + receiverPublicKey
                    val m6 = tlv(1 to receiverId.toByteArray(), 3 to receiverPublicKey, 10 to sign(accSigned))
                    tlv(6 to byteArrayOf(6), 5 to AirPlayCrypto.chachaSeal(encKey, AirPlayCrypto.nonceLabel("PS-Msg06"), m6))
                }
                else -> tlv(7 to byteArrayOf(1))
            }
        }

        // ---- pair-verify, the receiver's side ----
        private fun pairVerify(m: Map<Int, ByteArray>): ByteArray {
            pairVerifySteps.incrementAndGet()
            return when (m[6]?.firstOrNull()?.toInt()) {
                1 -> {
                    val eph = AirPlayCrypto.x25519Generate()
                    ephPriv = eph.privateKey
                    ephPub = eph.publicKey
                    peerEph = m[3] ?: ByteArray(0)
                    verifyShared = AirPlayCrypto.x25519Shared(ephPriv, peerEph)
                    val sig = sign(ephPub + receiverId.toByteArray() + peerEph)
                    val enc = AirPlayCrypto.chachaSeal(
                        hkdf(verifyShared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info"),
                        AirPlayCrypto.nonceLabel("PV-Msg02"), tlv(1 to receiverId.toByteArray(), 10 to sig),
                    )
                    tlv(6 to byteArrayOf(2), 3 to ephPub, 5 to enc)
                }
                3 -> {
                    val inner = Tlv8.decode(AirPlayCrypto.chachaOpen(
                        hkdf(verifyShared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info"),
                        AirPlayCrypto.nonceLabel("PV-Msg03"), m[5] ?: ByteArray(0),
                    ))
                    val id = String(inner[1] ?: ByteArray(0))
                    val pk = controllers[id]
                    if (pk == null || !AirPlayCrypto.ed25519Verify(pk, peerEph + id.toByteArray() + ephPub, inner[10] ?: ByteArray(0))) {
                        log("pair-verify: controller $id unknown or signature bad")
                        tlv(6 to byteArrayOf(4), 7 to byteArrayOf(2))
                    } else {
                        verifyDone = true
                        tlv(6 to byteArrayOf(4))
                    }
                }
                else -> tlv(7 to byteArrayOf(1))
            }
        }

        // ---- SETUP: the session (event and keep-alive ports), then streams ----
        private fun setup(req: Map<String, Any?>): Pair<Int, ByteArray> {
            setups.incrementAndGet()
            val streams = req["streams"] as? List<*>
            if (streams == null) {
                val event = ServerSocket(0, 1, loopback).also { closeables += it }
                thread("event") { runEventChannel(event, sharedSecret) }
                val keepAlive = DatagramSocket(0, loopback).also { closeables += it }
                thread("keepalive") { countDatagrams(keepAlive) { keepAlives.incrementAndGet() } }
                return 200 to BinaryPlist.encode(mapOf(
                    "eventPort" to event.localPort.toLong(),
                    "keepAlivePort" to keepAlive.localPort.toLong(),
                    "hidDevices" to listOf(mapOf("uuid" to hidUuid)),
                ))
            }
            val answers = streams.filterIsInstance<Map<*, *>>().mapNotNull { s ->
                val type = (s["type"] as? Number)?.toLong() ?: return@mapNotNull null
                val id = (s["streamConnectionID"] as? Number)?.toLong() ?: 0L
                when (type) {
                    110L -> {
                        val data = ServerSocket(0, 1, loopback).also { closeables += it }
                        val secret = sharedSecret
                        thread("screen") { runScreen(data, secret, id) }
                        mapOf("type" to type, "dataPort" to data.localPort.toLong())
                    }
                    130L -> {
                        val secret = sharedSecret ?: return@mapNotNull null
                        val data = ServerSocket(0, 1, loopback).also { closeables += it }
                        thread("tunnel") { runTunnel(data, secret, id) }
                        mapOf("type" to type, "dataPort" to data.localPort.toLong())
                    }
                    else -> {
                        val key = s["shk"] as? ByteArray ?: return@mapNotNull null
                        val data = DatagramSocket(0, loopback).also { closeables += it }
                        val control = DatagramSocket(0, loopback).also { closeables += it }
                        thread("audio") { countDatagrams(data) { p -> audioPacket(p, key) } }
                        thread("audio-sync") { countDatagrams(control) { audioSyncPackets.incrementAndGet() } }
                        mapOf("type" to type, "dataPort" to data.localPort.toLong(), "controlPort" to control.localPort.toLong())
                    }
                }
            }
            if (answers.isEmpty()) return 400 to ByteArray(0)
            return 200 to BinaryPlist.encode(mapOf("streams" to answers))
        }
    }

    /**
     * The phone connects; once the picture shows, the car taps its centre, then presses play/pause
     * (a one-byte Consumer Control usage, 0xCD), and counts what the phone sends.
     */
    private fun runEventChannel(listener: ServerSocket, secret: ByteArray?) {
        val s = runCatching { listener.accept() }.getOrNull() ?: return
        closeables += s
        val cipher = secret?.let {
            ControlCipher(hkdf(it, "Events-Salt", "Events-Read-Encryption-Key"), hkdf(it, "Events-Salt", "Events-Write-Encryption-Key"))
        }
        val x = displayWidth / 2
        val y = displayHeight / 2
        fun request(report: ByteArray, seq: Int): ByteArray {
            val body = BinaryPlist.encode(mapOf("type" to "hidSendReport", "uuid" to hidUuid, "hidReport" to report))
            return ("POST /command RTSP/1.0\r\nCSeq: $seq\r\nContent-Type: application/x-apple-binary-plist\r\n" +
                "Content-Length: ${body.size}\r\n\r\n").toByteArray() + body
        }
        fun touch(down: Int) = byteArrayOf(down.toByte(), x.toByte(), (x shr 8).toByte(), y.toByte(), (y shr 8).toByte())
        thread(isDaemon = true, name = "car-touch") {
            val until = System.currentTimeMillis() + 60_000
            while (videoFrames.get() == 0 && !s.isClosed && System.currentTimeMillis() < until) Thread.sleep(50)
            Thread.sleep(500)
            runCatching {
                listOf(touch(1), touch(0), byteArrayOf(0xCD.toByte())).forEachIndexed { i, report ->
                    s.getOutputStream().apply { write(request(report, i + 1).let { cipher?.encrypt(it) ?: it }); flush() }
                    hidReportsSent.incrementAndGet()
                }
                log("event: tap ($x,$y) and play/pause sent")
            }
        }
        runCatching {
            val reader = MessageReader(s.getInputStream())
            while (true) {
                val msg = reader.read { cipher } ?: break
                if (!msg.startLine.startsWith("RTSP/")) commands += "event:" + plist(msg.body)["type"]
            }
        }
    }

    /** 128-byte headers; opcode 1 = config (avcC), 0 = frame (encrypted), 2/5 = keep-alive. */
    private fun runScreen(listener: ServerSocket, secret: ByteArray?, connectionId: Long) {
        val s = runCatching { listener.accept() }.getOrNull() ?: return
        closeables += s
        val input = s.getInputStream()
        val aes = if (secret == null) AirPlayStreamKeys.aesStreamKeys(AirPlayStreamKeys.ZERO_SESSION_KEY, connectionId)
            .let { (k, iv) -> AirPlayCrypto.Aes128CtrStream(k, iv) } else null
        val chachaKey = secret?.let { AirPlayStreamKeys.chachaStreamKey(it, connectionId) }
        var counter = 0L
        runCatching {
            while (true) {
                val header = readFully(input, 128) ?: break
                val length = (header[0].toInt() and 0xFF) or ((header[1].toInt() and 0xFF) shl 8) or
                    ((header[2].toInt() and 0xFF) shl 16) or ((header[3].toInt() and 0xFF) shl 24)
                val body = readFully(input, length) ?: break
                when (header[4].toInt()) {
                    1 -> { videoConfigBytes = body.size; log("screen: config ${body.size}B") }
                    0 -> {
                        val plain = try {
                            if (chachaKey != null) AirPlayCrypto.chachaOpen(chachaKey, AirPlayCrypto.nonce64(counter), body, header)
                            else body.copyOf().also { aes?.applyKeystream(it) }
                        } catch (e: Exception) { null }
                        counter++
                        if (plain == null || !nalLengthsAddUp(plain)) videoBadFrames.incrementAndGet()
                        else if (videoFrames.incrementAndGet() == 1) log("screen: first frame ${plain.size}B decrypted")
                    }
                    else -> { keepAlives.incrementAndGet(); screenKeepAlives.incrementAndGet() }
                }
            }
        }
        log("screen: ${videoFrames.get()} frames, ${videoBadFrames.get()} undecryptable")
    }

    private fun runTunnel(listener: ServerSocket, secret: ByteArray, connectionId: Long) {
        val s = runCatching { listener.accept() }.getOrNull() ?: return
        closeables += s
        val cipher = ControlCipher(
            AirPlayStreamKeys.chachaStreamKey(secret, connectionId),
            hkdf(secret, "DataStream-Salt$connectionId", "DataStream-Input-Encryption-Key"),
        )
        // The decrypted tunnel: what the phone sends is counted; what the car writes is encrypted.
        val stream = object : DuplexStream {
            private var raw = ByteArray(0)
            private var plain = ByteArray(0)

            override fun read(buffer: ByteArray): Int {
                while (plain.isEmpty()) {
                    val n = s.getInputStream().read(buffer)
                    if (n < 0) return -1
                    val d = cipher.decrypt(raw + buffer.copyOf(n))
                    raw = d.rest
                    plain = d.data
                    tunnelBytes.addAndGet(d.data.size)
                }
                val n = minOf(buffer.size, plain.size)
                plain.copyInto(buffer, 0, 0, n)
                plain = plain.copyOfRange(n, plain.size)
                return n
            }

            override fun write(bytes: ByteArray) = s.getOutputStream().run { write(cipher.encrypt(bytes)); flush() }

            override fun close() { runCatching { s.close() } }
        }
        val car = tunnelIap2
        if (car != null) { car.attach(stream); return }
        val buf = ByteArray(4096)
        runCatching { while (stream.read(buf) >= 0) { } }
    }

    private fun audioPacket(p: ByteArray, key: ByteArray) {
        if (audioPackets.incrementAndGet() == 1) log("audio: first packet ${p.size}B")
        if (openAudio(p, key) != null) audioDecrypted.incrementAndGet()
    }

    /** RTP header (12 bytes), then ciphertext + 16-byte tag + the 8-byte nonce; AAD = header bytes 4..11. */
    private fun openAudio(p: ByteArray, key: ByteArray): ByteArray? {
        if (p.size < 12 + 16 + 8) return null
        val nonce = ByteArray(4) + p.copyOfRange(p.size - 8, p.size)
        return runCatching { AirPlayCrypto.chachaOpen(key, nonce, p.copyOfRange(12, p.size - 8), p.copyOfRange(4, 12)) }.getOrNull()
    }

    private fun countDatagrams(socket: DatagramSocket, onPacket: (ByteArray) -> Unit) {
        val buf = ByteArray(65536)
        while (!socket.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            if (runCatching { socket.receive(p) }.isFailure) break
            onPacket(buf.copyOf(p.length))
        }
    }

    /** A frame body is a run of 4-byte big-endian lengths each followed by that many NAL bytes. */
    private fun nalLengthsAddUp(body: ByteArray): Boolean {
        var at = 0
        while (at + 4 <= body.size) {
            val n = ((body[at].toInt() and 0xFF) shl 24) or ((body[at + 1].toInt() and 0xFF) shl 16) or
                ((body[at + 2].toInt() and 0xFF) shl 8) or (body[at + 3].toInt() and 0xFF)
            if (n <= 0) return false
            at += 4 + n
        }
        return at == body.size && body.isNotEmpty()
    }

    // Every status other than 200 gets the reason phrase "Error" here, whereas RTSP defines its
    // own phrases, such as "Not Found" for 404 and "Bad Request" for 400.
    private fun response(status: Int, cseq: String, body: ByteArray): ByteArray =
        ("RTSP/1.0 $status ${if (status == 200) "OK" else "Error"}\r\nCSeq: $cseq\r\n" +
            "Content-Length: ${body.size}\r\n\r\n").toByteArray() + body

    private fun sign(data: ByteArray): ByteArray = AirPlayCrypto.ed25519Sign(identity.encoded, data)

    /** Reads RTSP-style messages, decrypting with whatever cipher holds at each read. */
    private class MessageReader(private val input: InputStream) {
        private var raw = ByteArray(0)
        private var plain = ByteArray(0)

        class Msg(val startLine: String, val headers: Map<String, String>, val body: ByteArray)

        fun read(cipher: () -> ControlCipher?): Msg? {
            val buf = ByteArray(16384)
            while (true) {
                parse()?.let { return it }
                val n = input.read(buf)
                if (n < 0) return null
                val c = cipher()
                if (c == null) plain += buf.copyOf(n) else {
                    val d = c.decrypt(raw + buf.copyOf(n))
                    raw = d.rest
                    plain += d.data
                }
            }
        }

        private fun parse(): Msg? {
            val text = String(plain, Charsets.ISO_8859_1)
            val end = text.indexOf("\r\n\r\n")
            if (end < 0) return null
            val lines = text.substring(0, end).split("\r\n")
            val headers = lines.drop(1).filter { ':' in it }
                .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val length = headers["content-length"]?.toInt() ?: 0
            if (plain.size < end + 4 + length) return null
            val body = plain.copyOfRange(end + 4, end + 4 + length)
            plain = plain.copyOfRange(end + 4 + length, plain.size)
            return Msg(lines[0], headers, body)
        }
    }

    private companion object {
        fun thread(name: String, body: () -> Unit) =
            Thread(body, "car-airplay-$name").apply { isDaemon = true; start() }

        fun sha(vararg parts: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-512").apply { parts.forEach { update(it) } }.digest()

        fun big(bytes: ByteArray) = BigInteger(1, bytes)

        fun hkdf(ikm: ByteArray, salt: String, info: String) =
            AirPlayCrypto.hkdfSha512(ikm, salt.toByteArray(), info.toByteArray())

        fun tlv(vararg items: Pair<Int, ByteArray>): ByteArray = Tlv8.encode(items.map { Tlv8.Item(it.first, it.second) })

        @Suppress("UNCHECKED_CAST")
        fun plist(body: ByteArray): Map<String, Any?> =
            if (body.isEmpty()) emptyMap() else BinaryPlist.parse(body) as? Map<String, Any?> ?: emptyMap()

        fun readFully(input: InputStream, n: Int): ByteArray? {
            val out = ByteArray(n)
            var at = 0
            while (at < n) {
                val r = input.read(out, at, n - at)
                if (r < 0) return null
                at += r
            }
            return out
        }
    }
}
