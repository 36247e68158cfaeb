/*
 * Drives the phone side of a Bluetooth iAP2 control session as a chain of messages. run() sends
 * 0x1D00, and the car's 0x1D01 leads to acceptance and a certificate request. The certificate
 * starts random MFi challenges of learned lengths, and finishAuthentication then announces
 * availability with 0x4300 and, for legacy Wi-Fi cars, asks for credentials with 0x5702. Each read
 * goes through receive and handle on the polling thread, and checkTimers, run after every poll,
 * advances the MFi, 0x4300 and Wi-Fi retry steps when their deadlines pass. run() must come first;
 * pumpIncomingForever() continues with the same state, and what is learned is stored per identity
 * key.
 */
package io.github.lantevik.carptocar.iap2

import android.content.Context
import io.github.lantevik.carptocar.buick.B233Identity
import io.github.lantevik.carptocar.net.AirPlayFeatures
import io.github.lantevik.carptocar.transport.Iap2LinkChannel
import io.github.lantevik.carptocar.util.SessionTrace
import java.io.IOException
import java.security.SecureRandom

/**
 * 蓝牙 iAP2 控制会话的手机（发送端）一侧：在 [Iap2LinkChannel] 上以 [Iap2Csm] 帧完成
 * 身份识别（0x1D00/0x1D01/0x1D02）、MFi 认证（挑战长度按 [MfiLengthMemory] 阶梯）、
 * 0x4300 CarPlay 可用性声明（报文体按 [AvailabilityBodyMemory] 学习），等车机 0x4301 下发
 * Wi-Fi 端点；旧协议车机另以 0x5702/0x5703 交出热点凭据。[run] 拿到端点后，
 * [pumpIncomingForever] 继续处理晚到的 0x4301 与 0x5000/0x5001 正在播放，直到链路关闭。
 */
class Iap2SenderSession(
    private val link: Iap2LinkChannel,
    private val log: (String) -> Unit,
    private val localBluetoothMac: String?,
    private val localBluetoothDeviceName: String,
    private val onWifiCreds: (WifiConfiguration) -> Unit,
    private val onEndpointUpdate: (CarPlayEndpoint) -> Unit,
    private val appContext: Context?,
    private val nowPlayingProvider: (() -> CarPlayNowPlaying?)?,
    private val forceBuickE5: Boolean,
) {
    /** 车机 0x4301 给出的 CarPlay 端点；ssid 为空表示窗口内 0x4301 未到。 */
    data class CarPlayEndpoint(
        val ssid: String,
        val passphrase: String = "",
        val channel: Int = 0,
        val securityType: Int = 0,
        val airPlayPort: Int = 0,
        val ipAddresses: List<String> = emptyList(),
        val publicKey: String? = null,
        val deviceIdentifier: String? = null,
        val sourceVersion: String? = null,
        val advertisedFeatures: Long? = null,
        val isBuickB233: Boolean = false,
    )

    /** 车机 0x5703 给出的热点凭据。 */
    data class WifiConfiguration(
        val ssid: String,
        val passphrase: String,
        val channel: Int,
        val securityType: Int,
        val bssid: String? = null,
    )

    // Frames are parsed and handled only on the thread running run() and then
    // pumpIncomingForever(); pushNowPlaying() reads the volatile flags alone.
    private val parser = Iap2Csm.Parser()
    /**
     * Starts from forceBuickE5 and can only be switched on, by onIdentification. It picks the
     * two-group 0x4300 body, decides whether 0x5001 waits for an ACK, and is copied into each
     * endpoint.
     */
    @Volatile private var isBuickB233 = forceBuickE5
    /**
     * Set by 0x5000 and never cleared; until then pushNowPlaying returns without sending.
     */
    @Volatile private var nowPlayingSubscribed = false
    /**
     * Set in run()'s finally block, so a 0x4301 that arrives later goes to onEndpointUpdate
     * instead of the endpoint field.
     */
    private var runDone = false
    /**
     * Setting this ends run()'s loop.
     */
    private var endpoint: CarPlayEndpoint? = null

    /**
     * Empty until 0x1D01; both MfiLengthMemory and AvailabilityBodyMemory are keyed by it.
     */
    private var identity = ""
    /**
     * Only the first 0x1D01 is acted on; repeats are ignored.
     */
    private var identified = false
    private var wifiGen = ReceiverProfile.WifiGen.UNKNOWN

    /**
     * Once true, later MFi frames are ignored.
     */
    private var authenticated = false
    private var mfiMemory = MfiLengthMemory.Entry()
    /**
     * Built on the first certificate and then fixed for the session; mfiPosition indexes it and is
     * -1 before the first challenge.
     */
    private var mfiOrder: List<Int> = emptyList()
    private var mfiPosition = -1
    /**
     * Length of the pending challenge, 0 when none is pending. checkTimers only times out a
     * nonzero value, and MfiLengthMemory ignores 0.
     */
    private var mfiCurrentLength = 0
    private var mfiDeadline = 0L

    /**
     * Stays null on B233 cars, which keeps the 0x4300 silence timer and success recording off for
     * them.
     */
    private var availabilityVariant: AvailabilityBodyMemory.Variant? = null
    private var availabilityDeadline = 0L
    private var startSessionSeen = false
    private var wifiCredsSeen = false
    /**
     * 0 means no 0x5702 was ever sent, so checkTimers never retries.
     */
    private var wifiRequests = 0
    private var wifiRequestDeadline = 0L
    /**
     * Limits logging of unknown ids to the first 20.
     */
    private var unhandled = 0

    /**
     * 阻塞直到车机下发 0x4301 或 [timeoutMillis] 用完。链路未就绪、认证前链路关闭或
     * 超时仍未认证时抛 [IOException]；认证完成但 0x4301 未到时返回 ssid 为空的端点。
     */
    fun run(timeoutMillis: Long): CarPlayEndpoint {
        // The deadline is taken before awaitReady, so waiting for the link uses the same budget.
        // With 15000ms and a link ready after 4000ms, the handshake loop has about 11000ms.
        val deadline = now() + timeoutMillis
        if (!link.awaitReady(timeoutMillis)) throw IOException("iAP2 链路未就绪（${timeoutMillis}ms 内未完成同步）")
        log("IAP2: 链路就绪 → 0x1d00 开始身份识别")
        send(Iap2MessageIds.START_IDENTIFICATION)
        try {
            while (endpoint == null) {
                val left = deadline - now()
                if (left <= 0) break
                // Waiting at most 200ms per read lets checkTimers run even when the car sends
                // nothing.
                val bytes = link.recvControl(minOf(left, POLL_MILLIS))
                // A null read alone is only a poll timeout; a null read with a dead link ends the
                // session with an error.
                if (bytes == null && !link.isAlive) throw IOException("iAP2 链路已关闭（${stage()}）")
                bytes?.let { receive(it) }
                checkTimers()
            }
        } finally {
            // Set even when an exception leaves the loop, so later 0x4301 frames are routed to the
            // callback.
            runDone = true
        }
        endpoint?.let { return it }
        if (!authenticated) throw IOException("车机 ${timeoutMillis}ms 内未完成识别/认证（${stage()}）")
        log("IAP2: ⚠ 零反馈——${timeoutMillis}ms 内车机未下发 0x4301（0x4300 本轮已试：${availabilityVariant?.label ?: "别克 B233 双 group"}；" +
            "静默记录：${AvailabilityBodyMemory.silentDescription(appContext, identity)}）")
        // The empty ssid tells the caller that 0x4301 did not come within the window.
        return CarPlayEndpoint(ssid = "", isBuickB233 = isBuickB233)
    }

    /** 处理入站消息直到链路关闭；链路关闭时正常返回。 */
    fun pumpIncomingForever() {
        while (true) {
            // Same poll as run(): a null read on a live link is only an idle tick, so the MFi,
            // 0x4300 and Wi-Fi timers keep working after run() returns.
            val bytes = link.recvControl(POLL_MILLIS)
            if (bytes == null && !link.isAlive) break
            bytes?.let { receive(it) }
            checkTimers()
        }
        log("IAP2: 链路已关闭——控制会话结束")
    }

    /** 车机订阅过 0x5000 后推送当前播放信息（0x5001）；任意线程可调用。 */
    fun pushNowPlaying() {
        // Only volatile flags are read before sending; with no provider or no current item nothing
        // is sent.
        if (!nowPlayingSubscribed) return
        val np = nowPlayingProvider?.invoke() ?: return
        // 别克 B233：推送不占用 ACK 名额。
        send(Iap2MessageIds.NOW_PLAYING_UPDATE, Iap2NowPlaying.body(np), awaitAck = !isBuickB233)
        log("IAP2: 0x5001 正在播放（歌名=${np.title ?: "?"} 歌手=${np.artist ?: "?"} 状态=${np.status}）")
    }

    private fun receive(bytes: ByteArray) {
        for (frame in parser.offer(bytes)) {
            SessionTrace.csm(SessionTrace.Dir.RX, TRACE_CHANNEL, frame.messageId, frame.body)
            log("IAP2: rx 0x%04x (%s) %dB".format(frame.messageId, Iap2MessageIds.nameOf(frame.messageId), frame.body.size))
            handle(frame)
        }
    }

    private fun handle(frame: Iap2Csm.Frame) {
        val params = Iap2Csm.parseParams(frame.body)
        when (frame.messageId) {
            Iap2MessageIds.IDENTIFICATION_INFORMATION -> onIdentification(params)
            Iap2MessageIds.MFI_CERTIFICATE -> {
                // A repeated certificate after the first challenge is ignored, so the attempt
                // order is not advanced twice.
                if (authenticated || mfiPosition >= 0) return
                log("IAP2: 车机 MFi 证书 ${params.firstOrNull()?.value?.size ?: 0}B")
                startNextMfiChallenge()
            }
            Iap2MessageIds.MFI_RESPONSE -> {
                if (authenticated) return
                // A late response to an earlier, timed-out challenge is credited to the length
                // pending now.
                MfiLengthMemory.recordSuccess(appContext, identity, mfiCurrentLength)
                log("IAP2: MFi ${mfiCurrentLength}B 挑战签名 ${params.firstOrNull()?.value?.size ?: 0}B（成功，已记忆）")
                finishAuthentication()
            }
            Iap2MessageIds.MFI_AUTHENTICATION_FAILED -> {
                if (authenticated) return
                // The next length is tried at once, without waiting out the window.
                MfiLengthMemory.recordRejected(appContext, identity, mfiCurrentLength)
                log("IAP2: MFi ${mfiCurrentLength}B 被拒（0xaa04）——记入记忆，换下一档")
                startNextMfiChallenge()
            }
            Iap2MessageIds.CARPLAY_START_SESSION -> onStartSession(params)
            Iap2MessageIds.ACCESSORY_WIFI_CONFIGURATION -> {
                // Missing parameters become empty strings or 0 rather than failing.
                val wifi = WifiConfiguration(
                    ssid = text(params, WIFI_SSID).orEmpty(),
                    passphrase = text(params, WIFI_PASSPHRASE).orEmpty(),
                    channel = number(params, WIFI_CHANNEL),
                    securityType = number(params, WIFI_SECURITY),
                    bssid = CarPlayStartSessionParams.bssid(raw(params, WIFI_BSSID)),
                )
                // Stops both the 0x4300 silence timer and any further 0x5702 retries.
                wifiCredsSeen = true
                log("IAP2: 0x5703 热点凭据 SSID=${wifi.ssid} 密码=${if (wifi.passphrase.isEmpty()) "(空)" else "已获取"} " +
                    "安全类型=${wifi.securityType} 信道=${wifi.channel} BSSID=${wifi.bssid ?: "(未给)"}")
                onWifiCreds(wifi)
            }
            Iap2MessageIds.START_NOW_PLAYING_UPDATES -> {
                nowPlayingSubscribed = true
                log("IAP2: 车机订阅正在播放（0x5000）")
                pushNowPlaying()
            }
            else -> if (++unhandled <= 20) log("IAP2: 未处理的 0x%04x (%s)".format(frame.messageId, Iap2MessageIds.nameOf(frame.messageId)))
        }
    }

    private fun onIdentification(params: List<Iap2Csm.Param>) {
        if (identified) return
        identified = true
        // A missing list stays null rather than empty.
        val sendIds = raw(params, ID_SEND_LIST)?.let { Iap2Csm.Param(ID_SEND_LIST, it).asU16List() }
        val receiveIds = raw(params, ID_RECEIVE_LIST)?.let { Iap2Csm.Param(ID_RECEIVE_LIST, it).asU16List() }
        val signals = ReceiverProfile.Signals(
            name = text(params, ID_NAME), model = text(params, ID_MODEL), manufacturer = text(params, ID_MANUFACTURER),
            sendIds = sendIds?.toSet(), receiveIds = receiveIds?.toSet(),
        )
        // Computed before anything is sent, because the MFi order and 0x4300 form chosen later are
        // looked up under this key.
        identity = ReceiverProfile.identityKeyOf(signals)
        log("IAP2: 车机身份 name=${signals.name} model=${signals.model} manufacturer=${signals.manufacturer}")
        sendIds?.let { Iap2CapabilityReport.report(log, "IAP2: ", "发送清单", it, false) }
        receiveIds?.let { Iap2CapabilityReport.report(log, "IAP2: ", "可收清单", it, true) }
        val profile = ReceiverProfile.classify(signals)
        wifiGen = profile.wifiGen
        log("IAP2: " + ReceiverProfile.describe(profile) + " · " +
            ReceiverProfile.describeVariant(ReceiverProfile.variantOf(identity)))
        if (!isBuickB233 && B233Identity.confirmsB233(identity)) {
            isBuickB233 = true
            log("IAP2: 身份确认为别克 B233——0x4300 改用双 group 报文体")
        }
        // Acceptance goes first, then the certificate request whose answer starts the MFi
        // challenges.
        send(Iap2MessageIds.IDENTIFICATION_ACCEPTED)
        send(Iap2MessageIds.MFI_REQUEST_CERTIFICATE)
    }

    private fun startNextMfiChallenge() {
        if (mfiOrder.isEmpty()) {
            val audi = ReceiverProfile.isAudiMib3(identity)
            mfiMemory = MfiLengthMemory.load(appContext, identity)
            // Example: the generic baseline with succeeded 32 and silent 20 gives 32/16/20.
            mfiOrder = MfiLengthMemory.orderAttempts(if (audi) AUDI_MFI_BASELINE else MFI_BASELINE, mfiMemory)
            log("IAP2: MFi 基线 ${if (audi) "奥迪专版 20" else "通用 20/32/16"} 记忆：${MfiLengthMemory.describe(mfiMemory)}" +
                " → 本轮顺序 ${mfiOrder.joinToString("/")}B")
        }
        // When every length has gone silent or been rejected, 0xAA05 is sent anyway and the car's
        // later behaviour decides.
        if (++mfiPosition >= mfiOrder.size) {
            log("IAP2: MFi 挑战全部无应答——跳过校验直接 0xaa05")
            finishAuthentication()
            return
        }
        mfiCurrentLength = mfiOrder[mfiPosition]
        // 记忆中静默过、且不是成功过的长度：窗口缩短
        val window = if (mfiCurrentLength in mfiMemory.silent && mfiCurrentLength != mfiMemory.succeeded)
            MFI_SILENT_WINDOW_MILLIS else MFI_WINDOW_MILLIS
        mfiDeadline = now() + window
        // The response is credited by length only, so the challenge is just fresh random bytes.
        val challenge = ByteArray(mfiCurrentLength).also { SecureRandom().nextBytes(it) }
        send(Iap2MessageIds.MFI_REQUEST_CHALLENGE, Iap2Csm.param(0, challenge))
        log("IAP2: MFi 挑战 ${mfiCurrentLength}B（第 ${mfiPosition + 1} 次，窗口 ${window}ms）")
    }

    private fun finishAuthentication() {
        // Clearing the pending length stops the MFi timeout in checkTimers.
        authenticated = true
        mfiCurrentLength = 0
        // Sent on every path, including when every challenge went unanswered.
        send(Iap2MessageIds.MFI_AUTHENTICATION_SUCCEEDED)
        localBluetoothMac?.let { send(Iap2MessageIds.DEVICE_TRANSPORT_IDENTIFIER, Iap2Csm.string(0, it)) }
        send(Iap2MessageIds.DEVICE_INFORMATION_UPDATE, Iap2Csm.string(0, localBluetoothDeviceName))
        sendAvailability()
        if (wifiGen == ReceiverProfile.WifiGen.LEGACY) requestWifiConfiguration()
    }

    /** 0x4300：B233 用双 group；其它车机按记忆取下一个未沉默的报文体。 */
    private fun sendAvailability() {
        val mac = localBluetoothMac.orEmpty()
        if (isBuickB233) {
            // Both groups carry flag 1 and the local MAC, which is empty if unknown; the second
            // also carries the device name.
            val body = Iap2Csm.group(0, Iap2Csm.u8(0, 1), Iap2Csm.string(1, mac)) +
                Iap2Csm.group(1, Iap2Csm.u8(0, 1), Iap2Csm.string(1, mac), Iap2Csm.string(2, localBluetoothDeviceName))
            log("IAP2: 0x4300 报文体形态=别克 B233 双 group ${body.size}B")
            send(Iap2MessageIds.CARPLAY_AVAILABILITY, body)
            return
        }
        val variant = AvailabilityBodyMemory.nextVariant(appContext, identity)
        availabilityVariant = variant
        val body = when (variant) {
            AvailabilityBodyMemory.Variant.MODERN_NESTED -> Iap2Csm.group(0, Iap2Csm.u8(0, 1), Iap2Csm.string(1, mac))
            AvailabilityBodyMemory.Variant.LEGACY_FLAT -> Iap2Csm.u8(0, 1) + Iap2Csm.string(1, mac)
            // Leaves no deadline and availabilityVariant at NONE, so checkTimers stops retrying.
            AvailabilityBodyMemory.Variant.NONE -> {
                log("IAP2: 0x4300 报文体形态=${variant.label}（各变体均已静默）")
                return
            }
        }
        log("IAP2: 0x4300 报文体形态=${variant.label} ${body.size}B（静默记录：${AvailabilityBodyMemory.silentDescription(appContext, identity)}）")
        send(Iap2MessageIds.CARPLAY_AVAILABILITY, body)
        // The deadline is set only after a send, so checkTimers judges silence 10000ms later.
        availabilityDeadline = now() + AVAILABILITY_WINDOW_MILLIS
    }

    private fun requestWifiConfiguration() {
        // Each request restarts the 3000ms window that checkTimers uses for the next retry.
        wifiRequests++
        wifiRequestDeadline = now() + WIFI_REQUEST_WINDOW_MILLIS
        send(Iap2MessageIds.REQUEST_ACCESSORY_WIFI_CONFIGURATION)
        log("IAP2: 0x5702 请求车机热点凭据（第 $wifiRequests 次）")
    }

    private fun checkTimers() {
        val now = now()
        // The silent length is recorded, then the next length is tried or, when none is left,
        // authentication is forced.
        if (!authenticated && mfiCurrentLength > 0 && now >= mfiDeadline) {
            MfiLengthMemory.recordSilent(appContext, identity, mfiCurrentLength)
            log("IAP2: MFi ${mfiCurrentLength}B 静默——记入记忆，换下一档")
            mfiCurrentLength = 0
            startNextMfiChallenge()
        }
        // A car that already handed over 0x5703 waits for the phone to join its Wi-Fi before
        // 0x4301, so its silence says nothing about the 0x4300 body.
        val variant = availabilityVariant
        // A new send resets the deadline, and a NONE result ends the cycle.
        if (variant != null && variant != AvailabilityBodyMemory.Variant.NONE && !startSessionSeen &&
            !wifiCredsSeen && now >= availabilityDeadline
        ) {
            AvailabilityBodyMemory.recordSilent(appContext, identity, variant)
            log("IAP2: 0x4300（${variant.label}）${AVAILABILITY_WINDOW_MILLIS}ms 无 0x4301——记为静默，换下一种报文体")
            sendAvailability()
        }
        // For non-Audi cars maxRequests is 1, so "1 until 1" is empty and 0x5702 goes out once.
        // Audi MIB3 cars retry while 1 to 4 requests have been sent, for at most 5 requests 3000ms
        // apart.
        val maxRequests = if (ReceiverProfile.isAudiMib3(identity)) AUDI_WIFI_REQUESTS else 1
        if (wifiRequests in 1 until maxRequests && !wifiCredsSeen && now >= wifiRequestDeadline) {
            requestWifiConfiguration()
        }
    }

    private fun onStartSession(params: List<Iap2Csm.Param>) {
        // Marks 0x4301 as seen so the 0x4300 silence timer cannot fire afterwards.
        startSessionSeen = true
        // The body form that drew 0x4301 is stored as working for this car; B233 cars have none to
        // store.
        availabilityVariant?.takeIf { it != AvailabilityBodyMemory.Variant.NONE }?.let {
            AvailabilityBodyMemory.recordSuccess(appContext, identity, it)
        }
        val ep = CarPlayEndpoint(
            ssid = text(params, SS_SSID).orEmpty(),
            passphrase = text(params, SS_PASSPHRASE).orEmpty(),
            channel = number(params, SS_CHANNEL),
            securityType = number(params, SS_SECURITY),
            airPlayPort = number(params, SS_PORT),
            ipAddresses = params.filter { it.id == SS_IP_ADDRESS }.mapNotNull { textOf(it) }.filter { it.isNotEmpty() },
            publicKey = text(params, SS_PUBLIC_KEY),
            deviceIdentifier = text(params, SS_DEVICE_ID),
            sourceVersion = CarPlayStartSessionParams.sdkVersion(raw(params, SS_SDK_VERSION)),
            advertisedFeatures = AirPlayFeatures.parse(text(params, SS_FEATURES)),
            isBuickB233 = isBuickB233,
        )
        log("IAP2: 0x4301 端点 SSID=${ep.ssid} 密码=${if (ep.passphrase.isEmpty()) "(空)" else "已获取"} " +
            "地址=${ep.ipAddresses}:${ep.airPlayPort} 信道=${ep.channel} srcvers=${ep.sourceVersion ?: "?"} " +
            "BSSID=${CarPlayStartSessionParams.bssid(raw(params, SS_BSSID)) ?: "(未给)"} " +
            "双向认证=${CarPlayStartSessionParams.mutualAuth(raw(params, SS_MUTUAL_AUTH))}")
        // Before run() returns the endpoint is its result; afterwards it is a late 0x4301.
        if (runDone) onEndpointUpdate(ep) else endpoint = ep
    }

    private fun send(messageId: Int, body: ByteArray = ByteArray(0), awaitAck: Boolean = true): Boolean {
        // The outcome is logged, traced with a send-failed note when false, and returned.
        val ok = link.sendControl(Iap2Csm.encode(messageId, body), awaitAck)
        log("IAP2: tx 0x%04x (%s) %dB ok=%s".format(messageId, Iap2MessageIds.nameOf(messageId), body.size, ok))
        SessionTrace.csm(SessionTrace.Dir.TX, TRACE_CHANNEL, messageId, body, if (ok) "" else "send-failed")
        return ok
    }

    /**
     * Names the handshake step for error messages.
     */
    private fun stage(): String = when {
        !identified -> "身份识别前"
        !authenticated -> "MFi 认证中"
        else -> "等待 0x4301"
    }

    /**
     * Only the first parameter with the id is used; repeated ids such as IP addresses need the
     * filter in onStartSession.
     */
    private fun raw(params: List<Iap2Csm.Param>, id: Int): ByteArray? = params.firstOrNull { it.id == id }?.value

    private fun text(params: List<Iap2Csm.Param>, id: Int): String? =
        params.firstOrNull { it.id == id }?.let { textOf(it) }

    // NUL-terminated per Iap2Csm.string; an unterminated value is taken as it stands.
    private fun textOf(p: Iap2Csm.Param): String? = p.asString() ?: p.value.decodeToString().ifEmpty { null }

    /** Big-endian unsigned integer of 1..4 bytes; absent gives 0. */
    private fun number(params: List<Iap2Csm.Param>, id: Int): Int =
        raw(params, id)?.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } ?: 0

    /**
     * Monotonic milliseconds from nanoTime, so wall-clock changes do not move deadlines.
     */
    private fun now(): Long = System.nanoTime() / 1_000_000

    companion object {
        private const val TRACE_CHANNEL = "bt"
        /**
         * The longest single wait on the link, which bounds how late a timer can be noticed.
         */
        private const val POLL_MILLIS = 200L

        // 0x1D01 IdentificationInformation parameters.
        const val ID_NAME = 0
        const val ID_MODEL = 1
        const val ID_MANUFACTURER = 2
        const val ID_SEND_LIST = 6
        const val ID_RECEIVE_LIST = 7

        // 0x4301 CarPlayStartSession parameters (IP address may repeat).
        const val SS_IP_ADDRESS = 0
        const val SS_PORT = 1
        const val SS_SSID = 2
        const val SS_PASSPHRASE = 3
        const val SS_CHANNEL = 4
        const val SS_SECURITY = 5
        const val SS_PUBLIC_KEY = 6
        const val SS_DEVICE_ID = 7
        const val SS_SDK_VERSION = 8
        const val SS_FEATURES = 9
        const val SS_BSSID = 10
        const val SS_MUTUAL_AUTH = 11

        // 0x5703 AccessoryWiFiConfiguration parameters.
        const val WIFI_SSID = 0
        const val WIFI_PASSPHRASE = 1
        const val WIFI_SECURITY = 2
        const val WIFI_CHANNEL = 3
        const val WIFI_BSSID = 4

        /** 蓝牙 MFi 挑战长度的默认尝试顺序；奥迪 MIB3 只用 20B 单档。 */
        val MFI_BASELINE: List<Int> = listOf(20, 32, 16)
        val AUDI_MFI_BASELINE: List<Int> = listOf(20)
        const val MFI_WINDOW_MILLIS = 3000L
        const val MFI_SILENT_WINDOW_MILLIS = 1500L
        /** 每种 0x4300 报文体等 0x4301 的窗口。 */
        const val AVAILABILITY_WINDOW_MILLIS = 10_000L
        const val WIFI_REQUEST_WINDOW_MILLIS = 3000L
        /** 奥迪 MIB3：0x5702 五轮交接重试。 */
        const val AUDI_WIFI_REQUESTS = 5
    }
}
