package io.github.lantevik.carptocar.airplay

import android.content.Context
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2CapabilityReport
import io.github.lantevik.carptocar.iap2.Iap2Csm
import io.github.lantevik.carptocar.iap2.Iap2LinkEngine
import io.github.lantevik.carptocar.iap2.Iap2MessageIds
import io.github.lantevik.carptocar.iap2.Iap2NowPlaying
import io.github.lantevik.carptocar.iap2.MfiLengthMemory
import io.github.lantevik.carptocar.iap2.ReceiverProfile
import io.github.lantevik.carptocar.input.ConsumerKeys
import io.github.lantevik.carptocar.util.SessionTrace
import java.security.SecureRandom
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * 车机侧 iAP2 虚拟链路：链路层协商交给 [Iap2LinkEngine]，链路就绪后在隧道或控制通道上
 * 应答车机的 CSM（身份、MFi 挑战、MIB3 订阅、HID 媒体键）。
 */
class VirtualIap2Link(
    private val log: (String) -> Unit,
    private val sendEventIap: (ByteArray) -> Boolean,
    private val sendControlIap: (ByteArray) -> Unit,
    private val tunnelWriter: () -> AirPlayClient.IapTunnelClient?,
    private val alive: () -> Boolean,
    /** MFi 挑战长度记忆所用的 Context。 */
    private val mfiContext: Context? = null,
    /** 单调毫秒时钟。 */
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    /** 车机拉 0x5000 时的正在播放视图；返 null 表示无信息。 */
    private val nowPlayingProvider: (() -> CarPlayNowPlaying?)? = null,
    /** 别克 B233：0x5001/0x4171 推送不占用 ACK 名额。 */
    private val isBuickB233: Boolean = false,
    /** 0x4155 CallStateUpdate 的 iAP2 通话状态；返回值限制到 0..3。 */
    private val callStateProvider: (() -> Int)? = null,
) {
    var onEaData: ((ByteArray) -> Unit)? = null

    var onMediaKey: ((Int) -> Unit)? = null

    private var controlSynGaveUp = false
    private var controlSynRoundStartedAtMs = 0L
    private var controlSynRounds = 0
    private var eaCount: Int = 0
    private var eventCsmStarted = false
    private var eventLinkArmed = false
    private var eventLinkMarkers = 0
    private var frameCount: Int = 0
    private var hidDescriptor: ByteArray? = null
    private var hidHoldStartedAtMs: Long = 0L
    private var hidReportFrames: Int = 0
    private var mfiChallengeSentAtMs: Long = 0
    private var mfiCurrentLength: Int = 0
    private var mfiFinished: Boolean = false
    private var mfiIdentity: String? = null
    private var mfiWindowMillis: Long = 0
    private var mib3Armed = false
    private var mib3AuthStage = 0
    private var mib3CsmStarted = false
    private var mib3DeferredLogs = 0
    private var mib3Identified = false
    private var mib3MarkerIgnores = 0
    private var mib3SynAckQueued = false
    private var mib3WirelessSessionId: String? = null
    private var pendingEchoFlush = false
    private var started = false
    private var tunnelCsmStarted = false
    private var tunnelEchoDelivered = false
    private var tunnelIdentified = false
    private var unknownCsmIds = 0

    private val lock = Any()
    private val engine = Iap2LinkEngine()
    private val parser = Iap2Csm.Parser()

    private var lastLinkState: Iap2LinkEngine.State = Iap2LinkEngine.State.IDLE
    private var lastHidUsages: Set<Int> = emptySet()
    private var mfiMemory: MfiLengthMemory.Entry = MfiLengthMemory.Entry()
    private var mfiOrder: List<Int> = emptyList()
    private var mfiPosition: Int = -1

    // A daemon thread, so it never keeps the process alive. It exits once alive() is false or it
    // is interrupted.
    init {
        engine.onEaData = { bytes -> handleEaData(bytes) }
        engine.onSynchronizationEchoSent = { pendingEchoFlush = true }
        // 每 200ms 推进引擎定时器（重发/ACK 超时）并排空事件
        val pacer = Thread(Runnable {
            while (alive()) {
                try {
                    Thread.sleep(200L)
                } catch (e: InterruptedException) {
                    return@Runnable
                }
                synchronized(lock) {
                    // The engine is clocked from System.nanoTime directly, not nowMillis. The
                    // injected clock only affects MFi windows, HID hold and round timing.
                    engine.advanceTime(System.nanoTime() / 1_000_000L)
                    drainLocked()
                }
            }
        }, "iap-link-pacer")
        pacer.isDaemon = true
        pacer.start()
    }

    fun begin() {
        synchronized(lock) {
            // Idempotent. armMib3 calls it while holding the lock, which is fine because the
            // monitor is reentrant.
            if (started) return
            started = true
            engine.enterNegotiating()
        }
    }

    fun armMib3() {
        synchronized(lock) {
            begin()
            // The detect marker is sent once per instance.
            if (!mib3Armed) {
                mib3Armed = true
                sendControlIap(Iap2LinkEngine.MARKER)
                log("IAPLINK: MIB3 detect 已发（控制通道 iAPSendMessage）——等待车机 SYN")
            }
        }
    }

    /** 身份识别完成后主动推 0x5001。 */
    fun pushNowPlaying() {
        synchronized(lock) {
            // Either route's identification is enough here, but pushCallState requires the MIB3
            // route.
            if (!mib3Identified && !tunnelIdentified) return
            val provider = nowPlayingProvider ?: return
            val np = provider() ?: return
            sendRawCsmLocked(buildNowPlayingUpdate(np))
            log("IAPLINK: 主动补推 0x5001（歌名=${np.title ?: "?"} 歌手=${np.artist ?: "?"}）")
        }
    }

    /** MIB3 身份识别完成后主动推 0x4155。 */
    fun pushCallState() {
        synchronized(lock) {
            if (!mib3Identified) return
            val state = currentCallState()
            sendCallStateLocked(state)
            log("IAPLINK: 主动补推 0x4155（通话状态=$state）")
        }
    }

    // A missing provider reports 0, and any value is clamped into 0..3.
    private fun currentCallState(): Int = (callStateProvider?.invoke() ?: 0).coerceIn(0, 3)

    private fun sendCallStateLocked(state: Int) {
        sendCsmLocked(CALL_STATE_UPDATE,
            Iap2Csm.param(CALL_STATE_PARAM, byteArrayOf(state.toByte())))
    }

    /** 启动新一轮控制通道协商（marker + 本表同步包）。 */
    private fun startControlRoundLocked(reason: String) {
        // Each round re-initiates the engine and stamps the time the 4000ms retry check compares
        // against.
        val now = nowMillis()
        controlSynRounds++
        controlSynRoundStartedAtMs = now
        engine.initiate(now)
        log("IAPLINK: 控制通道 marker + 本表同步包（第 $controlSynRounds/$MAX_CONTROL_SYN_ROUNDS 轮，$reason）——等车机同步包（FF5A）")
        drainLocked()
    }

    fun onCarBytes(bytes: ByteArray) {
        synchronized(lock) {
            // Re-evaluated on every inbound chunk, because the tunnel writer can appear or vanish
            // between calls and the engine must follow the route in use right now.
            engine.echoFirst = (tunnelWriter() != null)
            // 无隧道时控制通道上的 6 字节车机 marker（FF 55 ...）
            if (bytes.size == 6 && bytes[0] == 0xFF.toByte() && bytes[1] == 0x55.toByte()) {
                if (tunnelWriter() == null) {
                    if (!mib3Armed) {
                        if (mib3DeferredLogs < 2) {
                            mib3DeferredLogs++
                            log("IAPLINK: SETUP 前的车机 marker 暂不回应（布防后主动 detect）")
                        }
                        return
                    }
                    mib3MarkerIgnores++
                    val now = nowMillis()
                    // With a threshold of 2, the second marker after arming switches routing to
                    // the control channel and opens round 1.
                    if (!eventLinkArmed && mib3MarkerIgnores >= EVENT_LINK_MARKER_THRESHOLD) {
                        eventLinkArmed = true
                        log("IAPLINK: 车机连续发 SYN marker ×$mib3MarkerIgnores（它在等我们的会话表）→ 控制通道补发协商轮次")
                        startControlRoundLocked("车机 marker 重发")
                    } else {
                        if (eventLinkArmed) {
                            eventLinkMarkers++
                            // 一轮 4s 仍未 NORMAL → 重打下一轮，满 5 轮后放弃自动重发
                            if (engine.state != Iap2LinkEngine.State.NORMAL && !controlSynGaveUp &&
                                now - controlSynRoundStartedAtMs >= CONTROL_SYN_ROUND_MILLIS) {
                                if (controlSynRounds >= MAX_CONTROL_SYN_ROUNDS) {
                                    controlSynGaveUp = true
                                    engine.stopNegotiationRetries()
                                    log("IAPLINK: 控制通道 $MAX_CONTROL_SYN_ROUNDS 轮协商无应答——停止自动重发，链路停在 ${engine.state}（车机若发 0x1D01 会自动继续）")
                                } else {
                                    startControlRoundLocked("上一轮 ${CONTROL_SYN_ROUND_MILLIS}ms 无应答")
                                }
                            }
                            drainLocked()
                            // Logs the first 3 markers, then every 20th.
                            if (eventLinkMarkers <= 3 || eventLinkMarkers % 20 == 0) {
                                log("IAPLINK: 车机 marker（#$eventLinkMarkers）链路状态=${engine.state}（控制通道第 $controlSynRounds 轮）")
                            }
                            return
                        }
                        if (mib3MarkerIgnores <= 3) log("IAPLINK: 车机 marker（#$mib3MarkerIgnores）——凑够 $EVENT_LINK_MARKER_THRESHOLD 个后补发协商")
                    }
                }
            }
            engine.feed(bytes, System.nanoTime() / 1_000_000L)
            drainLocked()
        }
    }

    private fun sendLinkBytes(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        val writer = tunnelWriter()
        when {
            writer != null -> writer.writeIapBytes(bytes)
            eventLinkArmed -> sendControlIap(bytes)
            mib3Armed -> sendControlIap(bytes)
            else -> sendEventIap(bytes)
        }
    }

    // Route priority is tunnel, then event link, then MIB3, then event channel, and it must match
    // maybeStartControlCsmLocked. On the tunnel route the echo flag is cleared only when the write
    // reports success, so a failed write keeps it for the next flush.
    private fun flushOutputLocked() {
        val out = engine.takeOutput()
        if (out.isEmpty()) return
        val writer = tunnelWriter()
        if (writer != null) {
            val sent = writer.writeIapBytes(out)
            if (sent && pendingEchoFlush) {
                pendingEchoFlush = false
                if (!tunnelEchoDelivered) {
                    tunnelEchoDelivered = true
                    log("IAPLINK: ✓ 同步回显已写入隧道（链路协商完成，发送端 CSM 就绪）")
                }
            }
        } else if (eventLinkArmed) {
            sendControlIap(out)
            if (pendingEchoFlush) {
                pendingEchoFlush = false
                log("IAPLINK: ✓ SYN|ACK 已投递控制通道——链路协商完成，启动控制会话")
            }
        } else if (mib3Armed) {
            sendControlIap(out)
            if (pendingEchoFlush) {
                pendingEchoFlush = false
                // This flag is the only thing that lets the MIB3 route send 0x1D00.
                mib3SynAckQueued = true
                log("IAPLINK: ✓ MIB3 SYN|ACK 已投递控制通道——等待链路确认后启动 CSM")
            }
        } else {
            sendEventIap(out)
            pendingEchoFlush = false
        }
    }

    // Order matters. Frames are handled first, then the first flush sets tunnelEchoDelivered or
    // mib3SynAckQueued, which the 0x1D00 gate reads. The MFi timeout check may queue a new
    // challenge, so the second flush sends whatever those steps queued. A Dead event returns early
    // and skips all of this.
    private fun drainLocked() {
        while (true) {
            val ev = engine.pollEvent() ?: break
            when (ev) {
                is Iap2LinkEngine.Event.Control -> handleFrameLocked(ev.bytes)
                is Iap2LinkEngine.Event.Dead -> { log("IAPLINK: 虚拟链路终止 - ${ev.reason ?: "EOF"}"); return }
            }
        }
        noteLinkStateLocked()
        flushOutputLocked()
        maybeStartControlCsmLocked()
        checkMfiTimeoutLocked()
        flushOutputLocked()
    }

    private fun noteLinkStateLocked() {
        val state = engine.state
        if (state == lastLinkState) return
        lastLinkState = state
        log("IAPLINK: 链路状态 → $state（NORMAL 才可能收到车机 0x6800/0x6802 媒体键）")
    }

    /** 当前 MFi 挑战在窗口内无应答 → 记为静默并换下一档长度。 */
    private fun checkMfiTimeoutLocked() {
        val identity = mfiIdentity ?: return
        if (mfiFinished || mfiCurrentLength == 0) return
        if (nowMillis() - mfiChallengeSentAtMs < mfiWindowMillis) return
        val length = mfiCurrentLength
        MfiLengthMemory.recordSilent(mfiContext, identity, length)
        log("IAPLINK: 隧道 MFi ${length}B 静默 ${mfiWindowMillis}ms——记入记忆，换下一档重试")
        mfiCurrentLength = 0
        startNextMfiChallengeLocked()
    }

    // The attempt order is built once, on first use, from the baseline plus stored memory.
    // mfiPosition starts at -1, so the first call picks index 0.
    private fun startNextMfiChallengeLocked() {
        val identity = mfiIdentity ?: return
        val audiMib3 = ReceiverProfile.isAudiMib3(identity)
        if (mfiOrder.isEmpty()) {
            mfiMemory = MfiLengthMemory.load(mfiContext, identity)
            mfiOrder = MfiLengthMemory.orderAttempts(
                if (audiMib3) AUDI_TUNNEL_MFI_BASELINE else TUNNEL_MFI_BASELINE, mfiMemory)
            log("IAPLINK: 隧道 MFi 基线 ${if (audiMib3) "奥迪专版 20/16" else "通用 20/32/16"}（身份 $identity）" +
                if (mfiMemory.isEmpty()) " → 本轮顺序 ${mfiOrder.joinToString("/")}B"
                else " 记忆：${MfiLengthMemory.describe(mfiMemory)} → 本轮顺序 ${mfiOrder.joinToString("/")}B")
        }
        // When every length has gone silent or been rejected, 0xAA05 and the burst are sent
        // anyway, and the car's later behaviour decides the outcome.
        if (++mfiPosition >= mfiOrder.size) {
            log("IAPLINK: 隧道 MFi 挑战全部无应答——跳过校验直接 0xaa05（由车机后续行为判定）")
            mfiFinished = true
            mib3AuthStage = 4
            sendCsmLocked(Iap2MessageIds.MFI_AUTHENTICATION_SUCCEEDED)
            sendMib3BurstLocked()
            return
        }
        mfiCurrentLength = mfiOrder[mfiPosition]
        // Audi 20B waits 1500ms. Otherwise the table applies, with 1500ms for unlisted lengths.
        // For example, generic 20B waits 6000ms, but if memory marks 20 silent and never
        // succeeded, it waits min(6000, 1500) = 1500ms.
        var windowMs = if (audiMib3 && mfiCurrentLength == 20) AUDI_TUNNEL_MFI_WINDOW_20_MS
            else TUNNEL_MFI_WINDOWS[mfiCurrentLength] ?: TUNNEL_MFI_SILENT_WINDOW_MS
        // 记忆中静默过、且不是成功过的长度：窗口缩短
        if (mfiCurrentLength in mfiMemory.silent && mfiCurrentLength != mfiMemory.succeeded) {
            windowMs = minOf(windowMs, TUNNEL_MFI_SILENT_WINDOW_MS)
        }
        mfiWindowMillis = windowMs
        mfiChallengeSentAtMs = nowMillis()
        val challenge = ByteArray(mfiCurrentLength)
        SecureRandom().nextBytes(challenge)
        sendCsmLocked(Iap2MessageIds.MFI_REQUEST_CHALLENGE, Iap2Csm.param(0, challenge))
        mib3AuthStage = 3
        log("IAPLINK: 隧道 tx=0xaa02 challenge=${mfiCurrentLength}B（第 ${mfiPosition + 1} 次，窗口 ${mfiWindowMillis}ms）")
    }

    /** 链路进入 NORMAL 后按当前路由只发一次 0x1d00。 */
    private fun maybeStartControlCsmLocked() {
        if (engine.state != Iap2LinkEngine.State.NORMAL) return
        if (tunnelWriter() != null) {
            if (tunnelCsmStarted || !tunnelEchoDelivered) return
            tunnelCsmStarted = true
        } else if (eventLinkArmed) {
            if (eventCsmStarted || engine.peerSynchronization == null) return
            eventCsmStarted = true
        } else {
            if (!mib3Armed || mib3CsmStarted || !mib3SynAckQueued) return
            mib3CsmStarted = true
        }
        sendCsmLocked(Iap2MessageIds.START_IDENTIFICATION)
    }

    private fun sendCsmLocked(messageId: Int, body: ByteArray = ByteArray(0)) {
        val msg = Iap2Csm.encode(messageId, body)
        // The ACK exemption applies only to frames sent through this function. Raw frames use the
        // engine default.
        val awaitAck = !(isBuickB233 && (messageId == Iap2MessageIds.NOW_PLAYING_UPDATE || messageId == LIST_UPDATE))
        val ok = engine.sendControl(msg, System.nanoTime() / 1_000_000L, awaitAck)
        log("IAPLINK: 隧道 tx 0x${messageId.toString(16)} (${Iap2MessageIds.nameOf(messageId)}) ${msg.size}B ok=$ok${if (awaitAck) "" else "（别克 B233：推送不占用 ACK 名额）"}")
        SessionTrace.csm(SessionTrace.Dir.TX, "tunnel", messageId, body, if (ok) "" else "send-failed")
    }

    /** 发送已含 CSM 头的完整帧，不经 Iap2Csm.encode。 */
    private fun sendRawCsmLocked(frame: ByteArray) {
        val ok = engine.sendControl(frame, System.nanoTime() / 1_000_000L)
        // Raw frames carry the message id big-endian in bytes 4..5, and the body starts at byte 6.
        // Shorter frames are sent but logged as -1 and not traced.
        val mid = if (frame.size >= 6) {
            ((frame[4].toInt() and 0xFF) shl 8) or (frame[5].toInt() and 0xFF)
        } else -1
        log("IAPLINK: 隧道 tx 0x${mid.toString(16)} (${Iap2MessageIds.nameOf(mid)}) ${frame.size}B raw ok=$ok")
        if (mid >= 0) {
            SessionTrace.csm(SessionTrace.Dir.TX, "tunnel", mid, frame.copyOfRange(6, frame.size)
                , if (ok) "raw" else "raw,send-failed"
            )
        }
    }

    /** 车机 CSM 应答：隧道路由，或无隧道时的控制通道路由（MIB3 / 独占控制通道）。 */
    private fun maybeRespondControlCsmLocked(frame: Iap2Csm.Frame) {
        // Subscription replies need a control route. StartHID, HID reports and MFi replies are
        // answered on the tunnel too.
        val inTunnel = (tunnelWriter() != null)
        val hasCtrlRoute = !inTunnel && (mib3Armed || eventLinkArmed)
        if (!inTunnel && !hasCtrlRoute) return
        when (frame.messageId) {
            Iap2MessageIds.IDENTIFICATION_INFORMATION -> {
                // Identification is accepted once per route, so a repeated 0x1D01 is ignored and
                // does not restart auth.
                if (if (inTunnel) tunnelIdentified else mib3Identified) return
                if (inTunnel) tunnelIdentified = true else mib3Identified = true
                val params = Iap2Csm.parseParams(frame.body).associateBy { it.id }
                log("IAPLINK: 隧道 rx 0x1d01 接收端身份 name=${params[0]?.value?.decodeToString()?.trimEnd('\u0000')} model=${params[1]?.value?.decodeToString()?.trimEnd('\u0000')}")
                params[6]?.value?.let { raw ->
                    val sent = u16List(raw)
                    Iap2CapabilityReport.report(log, "IAPLINK: ", "发送清单", sent, false)
                    if (!sent.contains(Iap2MessageIds.START_HID)) {
                        log("IAPLINK: 发送清单无 0x6800 StartHID → 这台车机不用 iAP2 HID 送按键，不必在这条通路耗（改查蓝牙/AVRCP 侧）")
                    }
                }
                params[7]?.value?.let { raw ->
                    Iap2CapabilityReport.report(log, "IAPLINK: ", "可收清单", u16List(raw), true)
                }
                if (hasCtrlRoute) {
                    // The memory key is set only on the control route. In the tunnel, no timeout
                    // or length memory runs.
                    mfiIdentity = mfiIdentityOf(params) + " tunnel"
                }
                sendCsmLocked(Iap2MessageIds.IDENTIFICATION_ACCEPTED)
                sendCsmLocked(Iap2MessageIds.MFI_REQUEST_CERTIFICATE)
                mib3AuthStage = 1
            }
            START_CALL_STATE_UPDATES -> {
                if (!hasCtrlRoute) return
                val cur = currentCallState()
                sendCallStateLocked(cur)
                log("IAPLINK: MIB3 0x4154 → 0x4155（通话状态=$cur${if (cur == 0) " 无通话" else ""}）")
            }
            START_COMMUNICATIONS_UPDATES -> {
                if (!hasCtrlRoute) return
                sendRawCsmLocked(MIB3_COMMUNICATIONS_UPDATE_IDLE)
                log("IAPLINK: MIB3 0x4157 → 0x4158（空态）")
            }
            START_LIST_UPDATES -> {
                if (!hasCtrlRoute) return
                sendCsmLocked(LIST_UPDATE,
                    Iap2Csm.param(0, byteArrayOf(0)) +
                        Iap2Csm.param(2, byteArrayOf(0, 0)) +
                        Iap2Csm.param(5, byteArrayOf(0)) +
                        Iap2Csm.param(7, byteArrayOf(0, 0)))
                log("IAPLINK: MIB3 0x4170 → 0x4171（空列表）")
            }
            Iap2MessageIds.START_NOW_PLAYING_UPDATES -> {
                if (!hasCtrlRoute) return
                val np = nowPlayingProvider?.invoke()
                if (np != null) {
                    sendRawCsmLocked(buildNowPlayingUpdate(np))
                    log("IAPLINK: MIB3 0x5000 → 0x5001（歌名=${np.title ?: "?"} 歌手=${np.artist ?: "?"} 状态=${np.status})")
                } else {
                    sendRawCsmLocked(MIB3_NOW_PLAYING_UPDATE_IDLE)
                    log("IAPLINK: MIB3 0x5000 → 0x5001（空态，无正在播放）")
                }
            }
            // StartHID：取第一个长于 8 字节的参数作 HID 描述符
            Iap2MessageIds.START_HID -> {
                val params = Iap2Csm.parseParams(frame.body)
                // Parameters longer than 8 bytes are treated as the descriptor. Reports are taken
                // from 1..8 byte values, so the two never pick the same parameter.
                val descriptor = params.map { it.value }
                    .firstOrNull { it.size > 8 }
                if (descriptor != null) {
                    hidDescriptor = descriptor
                    log("IAPLINK: 车机 0x6800 StartHID 描述符 ${descriptor.size}B hex=${descriptor.joinToString(" ") { "%02x".format(it) }.take(120)}")
                } else
                    log("IAPLINK: 车机 0x6800 StartHID（无描述符）参数=${params.map { it.id }}")
            }
            Iap2MessageIds.ACCESSORY_HID_REPORT -> {
                val params = Iap2Csm.parseParams(frame.body)
                val report = hidReportFromParams(params)
                val descriptor = hidDescriptor?.let { ConsumerKeys.parseDescriptor(it) }
                val usages: List<Int> = when {
                    report == null -> emptyList()
                    descriptor != null -> descriptor.usagesFor(report)
                    // 无描述符：取报告首字节
                    else -> listOf(report[0].toInt() and 0xFF).filter { it != 0 }
                }
                if (hidReportFrames < HID_REPORT_VERBOSE_FRAMES) {
                    hidReportFrames++
                    log("IAPLINK: 车机 0x6802 params=${params.joinToString(",") { "${it.id}=${it.value.joinToString("") { b -> "%02x".format(b) }}" }} 报告=${report?.joinToString(" ") { "%02x".format(it) } ?: "空"} 位图=${descriptor?.let { if (it.isArray) "Array" else "Variable" } ?: "无描述符"}")
                }
                fireHidKeysLocked(usages)
            }
            Iap2MessageIds.MFI_CERTIFICATE -> {
                if (hasCtrlRoute) {
                    startNextMfiChallengeLocked()
                } else {
                    // The tunnel path always uses a fixed 32B challenge with no timeout window.
                    val challenge = ByteArray(32)
                    SecureRandom().nextBytes(challenge)
                    sendCsmLocked(Iap2MessageIds.MFI_REQUEST_CHALLENGE, Iap2Csm.param(0, challenge))
                    mib3AuthStage = 3
                }
            }
            Iap2MessageIds.MFI_RESPONSE -> {
                if (hasCtrlRoute) {
                    mfiIdentity?.let { MfiLengthMemory.recordSuccess(mfiContext, it, mfiCurrentLength) }
                    log("IAPLINK: 隧道 rx=0xaa03 签名 ${frame.body.size}B（${mfiCurrentLength}B 挑战成功，已记忆）")
                    mfiCurrentLength = 0
                    mfiFinished = true
                }
                sendCsmLocked(Iap2MessageIds.MFI_AUTHENTICATION_SUCCEEDED)
                if (hasCtrlRoute) {
                    mib3AuthStage = 4
                    sendMib3BurstLocked()
                } else {
                    log("IAPLINK: 隧道 MFi 完成——等待对端订阅（随后其标记隧道就绪）")
                }
            }
            Iap2MessageIds.MFI_AUTHENTICATION_FAILED -> {
                // A rejection arriving after MFi has finished is ignored so it cannot restart the
                // ladder.
                if (!hasCtrlRoute || mfiFinished) return
                mfiIdentity?.let { MfiLengthMemory.recordRejected(mfiContext, it, mfiCurrentLength) }
                log("IAPLINK: 隧道 MFi ${mfiCurrentLength}B 被拒（0xaa04）——记入记忆，换下一档")
                mfiCurrentLength = 0
                startNextMfiChallengeLocked()
            }
            MFI_AUTH_SERIAL -> {
                // Honoured only at stage 1, which moves to stage 2, so a repeated 0xAA06 resends
                // nothing.
                if (!hasCtrlRoute || mib3AuthStage != 1) return
                sendCsmLocked(Iap2MessageIds.MFI_REQUEST_CERTIFICATE)
                mib3AuthStage = 2
                log("IAPLINK: MIB3 0xaa06（auth serial）→ 再发 0xaa00")
            }
            else -> {
                // Navigation CSMs are always logged. Other unknown ids are logged only for the
                // first 20.
                unknownCsmIds++
                if (Iap2CapabilityReport.groupOf(frame.messageId) == Iap2CapabilityReport.Group.NAVIGATION) {
                    val params = Iap2Csm.parseParams(frame.body)
                    log("IAPLINK: ★ 导航引导 CSM 0x${frame.messageId.toString(16)} (${Iap2MessageIds.nameOf(frame.messageId)}) ${frame.body.size}B params=${params.joinToString(",") { "#${it.id}=${it.value.joinToString("") { b -> "%02x".format(b) }}" }} hex=${frame.body.joinToString(" ") { "%02x".format(it) }}")
                } else if (unknownCsmIds <= 20) {
                    log("IAPLINK: 未处理的 CSM 0x${frame.messageId.toString(16)} (${Iap2MessageIds.nameOf(frame.messageId)}) ${frame.body.size}B hex=${frame.body.joinToString(" ") { "%02x".format(it) }}")
                }
            }
        }
    }

    /** 新按下的 usage 立即注入；同一组键持续按住满 1.5s 后重复注入。 */
    private fun fireHidKeysLocked(usages: List<Int>) {
        val now = nowMillis()
        if (usages.isEmpty()) {
            lastHidUsages = emptySet()
            hidHoldStartedAtMs = 0L
            return
        }
        val edges = usages.filterNot { it in lastHidUsages }
        val repeatHold = edges.isEmpty() && hidHoldStartedAtMs > 0 &&
            now - hidHoldStartedAtMs >= HID_HOLD_REPEAT_MILLIS
        lastHidUsages = usages.toSet()
        if (edges.isNotEmpty()) hidHoldStartedAtMs = now
        // Releasing one of several keys yields no edges, so nothing fires until the hold repeat.
        if (edges.isEmpty() && !repeatHold) return
        if (repeatHold) hidHoldStartedAtMs = now
        val fresh = if (edges.isNotEmpty()) edges else usages
        for (usage in fresh) {
            val code = ConsumerKeys.keyCodeFor(usage)
            log("IAPLINK: 车机媒体键 ${ConsumerKeys.nameOf(usage)}(0x%02x) → keyCode=".format(usage) +
                if (code != 0) "$code 已注入" else "无对应 Android 键（忽略）")
            if (code != 0) onMediaKey?.invoke(code)
        }
    }

    /** MFi 完成后的 MIB3 突发：会话标识、语言、时间、设备信息与定位订阅。 */
    private fun sendMib3BurstLocked() {
        // Generated on first burst and reused for the life of this instance.
        val sessionId = mib3WirelessSessionId
            ?: UUID.randomUUID().toString().uppercase(Locale.ROOT).also { mib3WirelessSessionId = it }
        sendCsmLocked(WIRELESS_SESSION_ID, Iap2Csm.param(0, sessionId.toByteArray(Charsets.UTF_8)))
        sendCsmLocked(AUX_STATUS_NOTIFICATION, Iap2Csm.param(6, ByteArray(0)))
        sendCsmLocked(DEVICE_LANGUAGE, Iap2Csm.param(0, "zh".toByteArray(Charsets.UTF_8)))
        sendCsmLocked(DEVICE_TIME, mib3DeviceTimeParams())
        sendCsmLocked(DEVICE_INFORMATION_UPDATE, Iap2Csm.param(0, "iPhone".toByteArray(Charsets.UTF_8)))
        sendRawCsmLocked(MIB3_START_LOCATION_INFORMATION)
        sendRawCsmLocked(MIB3_GPRMC_DATA_STATUS)
        log("IAPLINK: MIB3 突发已发（会话标识 $sessionId）——等待车机订阅")
    }

    private fun buildNowPlayingUpdate(np: CarPlayNowPlaying): ByteArray = Iap2NowPlaying.encode(np)

    /** 参数 0 = Unix 秒（8 字节大端），1 = 时区偏移分钟（2 字节），2 = 夏令时标志。 */
    private fun mib3DeviceTimeParams(): ByteArray {
        val nowMs = System.currentTimeMillis()
        val zone = TimeZone.getDefault()
        val offsetMinutes = zone.getOffset(nowMs) / 60000
        val dst = if (zone.inDaylightTime(Date(nowMs))) 1 else 0
        val seconds = ByteArray(8)
        for (i in 0 until 8) {
            seconds[i] = ((nowMs / 1000L) ushr ((7 - i) * 8)).toByte()
        }
        val offset = byteArrayOf((offsetMinutes shr 8).toByte(), offsetMinutes.toByte())
        return Iap2Csm.param(0, seconds) + Iap2Csm.param(1, offset) + Iap2Csm.param(2, byteArrayOf(dst.toByte()))
    }

    /** 大端 u16 列表。 */
    private fun u16List(bytes: ByteArray): List<Int> =
        (0 until bytes.size / 2).map { index ->
            val i = index * 2
            (bytes[i + 1].toInt() and 0xFF) or ((bytes[i].toInt() and 0xFF) shl 8)
        }

    /** 身份参数 0/1/2 中非空的字符串以空格拼接，作 MFi 长度记忆的键。 */
    private fun mfiIdentityOf(params: Map<Int, Iap2Csm.Param>): String =
        listOf(0, 1, 2).mapNotNull { id ->
            params[id]?.value?.decodeToString()?.trimEnd('\u0000')?.takeIf { it.isNotBlank() }
        }.joinToString(" ")

    // frameCount counts chunks, not frames. The parser may return zero or several frames per
    // chunk.
    private fun handleFrameLocked(bytes: ByteArray) {
        frameCount++
        val frames = parser.offer(bytes)
        for (frame in frames) {
            val hex = frame.body.joinToString(" ") { "%02x".format(it) }
            if (frameCount <= 30 || frameCount % 100 == 0) {
                log("IAPLINK: rx 0x${frame.messageId.toString(16)} (${Iap2MessageIds.nameOf(frame.messageId)}) ${frame.body.size}B hex=${hex.take(160)}")
            }
            SessionTrace.csm(SessionTrace.Dir.RX, "tunnel", frame.messageId, frame.body)
            maybeRespondControlCsmLocked(frame)
        }
        // The non-CSM dump is limited to the first 10 chunks.
        if (frames.isEmpty() && frameCount <= 10) {
            log("IAPLINK: rx ${bytes.size}B（非 CSM）hex=${bytes.joinToString(" ") { "%02x".format(it) }.take(160)}")
            SessionTrace.mark("隧道 rx ${bytes.size}B 非 CSM: ${bytes.joinToString(" ") { "%02x".format(it) }.take(400)}")
        }
    }

    fun handleEaData(bytes: ByteArray) {
        eaCount++
        if (eaCount <= 30 || eaCount % 100 == 0) {
            val hex = bytes.joinToString(" ") { "%02x".format(it) }
            log("IAPLINK: EA 数据 #$eaCount ${bytes.size}B hex=${hex.take(200)}")
        }
        onEaData?.invoke(bytes)
    }

    companion object {
        const val AUDI_TUNNEL_MFI_WINDOW_20_MS = 1500L
        const val AUX_STATUS_NOTIFICATION = 0xA100
        const val CALL_STATE_PARAM = 2
        const val CALL_STATE_UPDATE = 0x4155
        const val CONTROL_SYN_ROUND_MILLIS = 4000L
        const val DEVICE_INFORMATION_UPDATE = 0x4E09
        const val DEVICE_LANGUAGE = 0x4E0A
        const val DEVICE_TIME = 0x4E0B
        const val EVENT_LINK_MARKER_THRESHOLD = 2
        const val HID_HOLD_REPEAT_MILLIS = 1500L
        const val HID_REPORT_DATA_PARAM = 1
        const val HID_REPORT_VERBOSE_FRAMES = 8
        const val IAP2_CALL_STATE_ACTIVE = 3
        const val IAP2_CALL_STATE_INCOMING = 1
        const val IAP2_CALL_STATE_NONE = 0
        const val IAP2_CALL_STATE_OUTGOING = 2
        const val LIST_UPDATE = 0x4171
        const val MAX_CONTROL_SYN_ROUNDS = 5
        const val MFI_AUTH_SERIAL = 0xAA06
        const val START_CALL_STATE_UPDATES = 0x4154
        const val START_COMMUNICATIONS_UPDATES = 0x4157
        const val START_LIST_UPDATES = 0x4170
        const val TUNNEL_MFI_SILENT_WINDOW_MS = 1500L
        const val WIRELESS_SESSION_ID = 0x4E0C

        /** 隧道 MFi 挑战长度的默认尝试顺序。 */
        val TUNNEL_MFI_BASELINE: List<Int> = listOf(20, 32, 16)

        /** 各挑战长度的应答等待窗口。 */
        val TUNNEL_MFI_WINDOWS: Map<Int, Long> = mapOf(20 to 6000L, 32 to 3000L, 16 to 3000L)

        val AUDI_TUNNEL_MFI_BASELINE: List<Int> = listOf(20, 16)

        private val HEX_DIGITS = "0123456789abcdef"

        internal val MIB3_START_LOCATION_INFORMATION = hex("40400032fffa00080000000000140004000100088001000000fa0004000200088002000000fa000400040008800400000014")

        internal val MIB3_GPRMC_DATA_STATUS = hex("4040000efff00004000000040001")

        internal val MIB3_NOW_PLAYING_UPDATE_IDLE = hex("404000555001002a00000005000100000800040000000000050006000005000c00000500100000050012000005001a8000250001000500000000080001000000000005000500000500060000050007000005001000")

        internal val MIB3_COMMUNICATIONS_UPDATE_IDLE = hex("404000644158000500000100050001060005000200000e0004e697a053494de58da100000500050100050006010005000700000500080000050009000005000a000005000b000005000c010005000d000005000e000005000f0000050010000005001100")

        /** 优先取参数 1 的非空值；否则取最后一个 1..8 字节的参数值。 */
        fun hidReportFromParams(params: List<Iap2Csm.Param>): ByteArray? {
            params.firstOrNull { it.id == HID_REPORT_DATA_PARAM }?.value?.takeIf { it.isNotEmpty() }?.let { return it }
            return params.lastOrNull { it.value.isNotEmpty() && it.value.size <= 8 }?.value
        }

        /**
         * Spaces are stripped and an odd trailing digit is ignored. Only lowercase digits appear
         * in HEX_DIGITS.
         */
        private fun hex(s: String): ByteArray {
            val clean = s.replace(" ", "")
            val out = ByteArray(clean.length / 2)
            for (i in out.indices) {
                val high = HEX_DIGITS.indexOf(clean[i * 2])
                out[i] = (HEX_DIGITS.indexOf(clean[i * 2 + 1]) or (high shl 4)).toByte()
            }
            return out
        }
    }
}
