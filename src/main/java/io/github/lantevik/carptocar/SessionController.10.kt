package io.github.lantevik.carptocar

import android.content.Context
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.airplay.PairVerifyClient
import io.github.lantevik.carptocar.airplay.PairingGate
import io.github.lantevik.carptocar.airplay.PairingMemory
import io.github.lantevik.carptocar.bt.BtSessionGate
import io.github.lantevik.carptocar.buick.ConnectionProfile
import io.github.lantevik.carptocar.buick.ConnectionProfilePrefs
import io.github.lantevik.carptocar.buick.DisplayTuning
import io.github.lantevik.carptocar.carlife.CarLifeHijack
import io.github.lantevik.carptocar.iap2.Iap2MessageIds
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.iap2.ReceiverProfile
import io.github.lantevik.carptocar.input.TouchRouter
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat
import io.github.lantevik.carptocar.launcher.settings.DisplayPrefs
import io.github.lantevik.carptocar.net.AirPlayFeatures
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.EndpointHosts
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.ui.ScreenDimmer
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.ConnectBudget
import io.github.lantevik.carptocar.util.ConnectStage
import io.github.lantevik.carptocar.util.SessionTrace
import io.github.lantevik.carptocar.video.VideoSender
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide session singleton: takes the CarPlay endpoint reported by the car, joins its hotspot,
 * pairs over AirPlay and runs the stream.
 */
object SessionController {

    private val connectBudget = ConnectBudget(onLog = ::appendLog)

    @Volatile
    private var appContext: Context? = null

    /** Receives the car hotspot SSID once an endpoint carries one. */
    @Volatile
    var ssidSink: ((String) -> Unit)? = null

    /** Short user-facing hints raised while connecting (pairing / SETUP failures). */
    @Volatile
    var uiHintSink: ((String) -> Unit)? = null

    /** Current connect phase text. */
    @Volatile
    private var phaseHint: String? = null

    /** Active stream sender; set once the screen stream is up. */
    @Volatile
    private var videoSender: VideoSender? = null

    @Volatile
    private var currentClient: AirPlayClient? = null

    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    private var wifiConnector: WifiCarPlayConnector? = null

    @Volatile
    private var activeStreamWidth: Int = 0
    @Volatile
    private var activeStreamHeight: Int = 0

    /** Whether the car resolution of the current session was announced by the car itself. */
    @Volatile
    private var activeCarResolutionFromCar: Boolean = false
    @Volatile
    private var activeCarWidth: Int = 0
    @Volatile
    private var activeCarHeight: Int = 0

    @Volatile
    private var activeScalePercent: Int = 100
    @Volatile
    private var activeTargetFps: Int = 60

    /** Single-flight guard: at most one endpoint-driven connect is in flight. */
    private val sessionStarting = AtomicBoolean(false)

    /**
     * Written by the UI and read by the background connect threads between stages.
     */
    @Volatile
    private var connectCancelled: Boolean = false

    /** Last endpoint that carried hotspot info. */
    @Volatile
    private var lastGoodEndpoint: Iap2SenderSession.CarPlayEndpoint? = null

    /** A late 0x4301 endpoint held while a connect is in flight. */
    @Volatile
    private var pendingEndpointUpdate: Iap2SenderSession.CarPlayEndpoint? = null

    /** Last known hotspot password; kept when an endpoint arrives without one. */
    @Volatile
    private var lastWifiPsk: String? = null

    /** SSID of the car hotspot this session is bound to; a repeat endpoint for it skips rebinding. */
    @Volatile
    private var boundCarSsid: String? = null

    /** Pairing shared secret of the current session; null for a plain session. */
    @Volatile
    private var currentSharedSecret: ByteArray? = null

    /** Host the audio channel of the current session talks to. */
    @Volatile
    private var currentAudioHost: String? = null

    /**
     * Handles a CarPlay endpoint reported by [source]: joins the car hotspot, then pairs, sets up the
     * AirPlay session and starts streaming on a background thread.
     */
    private fun onCarPlayEndpoint(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String) {
        // Nothing is done before a context is set.
        val context = appContext ?: return
        val runningSender = videoSender
        // While a stream runs, repeated endpoints are ignored and do not restart the session.
        if (runningSender != null && runningSender.isRunning()) {
            appendLog(">>> [$source] 会话推流中——忽略冗余端点（接收端周期重连的重复 0x4301）")
            return
        }
        // Single-flight entry. Every path that ends this round without handing it to the
        // background thread must reset sessionStarting to false, or every later endpoint is
        // dropped here.
        if (!sessionStarting.compareAndSet(false, true)) {
            appendLog(">>> [$source] 已有会话在处理中，忽略本次端点（等待上一轮结束）")
            return
        }
        // Cancellation and any held late endpoint belong to the previous round and are cleared
        // before this one starts.
        connectCancelled = false
        pendingEndpointUpdate = null
        connectBudget.begin(source)
        if (endpoint.ssid.isEmpty()) {
            appendLog(">>> [$source] 端点无 AP 信息（车机未在窗口内下发 0x4301）——蓝牙保持保活等待晚到 0x4301；检测到手机已连 WiFi 时会询问是否按车机热点继续")
            phaseHint = "等待车机下发连接信息（0x4301）…"
            // The guard is released before waiting, so the late endpoint can enter through the
            // normal path.
            sessionStarting.set(false)
            watchForPendingStartSession(endpoint, source)
            return
        }
        appendLog(">>> [$source] 拿到接收端热点：SSID=${endpoint.ssid}；密码=" +
            (if (endpoint.passphrase.isEmpty()) "(空)" else "已获取"))
        lastGoodEndpoint = endpoint
        phaseHint = "蓝牙已连上车机，解析热点地址…"
        ssidSink?.invoke(endpoint.ssid)
        // An endpoint without a passphrase keeps the previously known password.
        if (endpoint.passphrase.isNotEmpty()) {
            lastWifiPsk = endpoint.passphrase
        }

        val ipAddresses = endpoint.ipAddresses
        val hasIpv4 = ipAddresses.any { EndpointHosts.isIpv4(it) }
        val pairingDeclared = AirPlayFeatures.supportsPairing(endpoint.advertisedFeatures)
        val shownAddresses = ipAddresses.ifEmpty { listOf("(无)") }
        val family = if (hasIpv4) "IPv4" else if (ipAddresses.isEmpty()) "无地址" else "仅 IPv6"
        val featuresText = endpoint.advertisedFeatures?.let { "0x" + it.toString(16) } ?: "未知"
        val pairingText = when (pairingDeclared) {
            true -> "声明支持"
            false -> "未声明（按 pre-HomeKit 明文会话处理）"
            null -> "未知（按需配对）"
        }
        appendLog(">>> [$source] 端点诊断：地址=$shownAddresses（$family） features=$featuresText HomeKit配对=$pairingText")
        appendLog(ReceiverProfile.describe(ReceiverProfile.classify(ReceiverProfile.Signals(
            advertisedFeatures = endpoint.advertisedFeatures,
            sourceVersion = endpoint.sourceVersion,
        ))))

        // Shared continuation for all WiFi outcomes. An unreachable hotspot ends the round and
        // frees the guard.
        val continueWithNetwork: (Boolean) -> Unit = cont@{ reachable ->
            if (!reachable) {
                phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${endpoint.ssid}"
                appendLog(">>> [$source] 手机当前不在该热点——请到 设置>WLAN 加入 \"${endpoint.ssid}\" 后断开重连")
                sessionStarting.set(false)
                return@cont
            }
            ctrlAdvertiser?.ensureForNetwork(endpoint.ssid, true, wifiConnector?.currentNetwork)
            endpointBrowser?.resetCache()
            endpointBrowser?.start()
            // A complete endpoint (port above 0 and a usable address) is paired directly.
            // Otherwise the round waits up to 4000 ms for the ctrl invite.
            val shouldPair = endpoint.airPlayPort > 0 && EndpointHosts.hasUsable(endpoint.ipAddresses)
            Bg.run("airplay-pairing") {
                try {
                    // Cancellation is checked at each stage boundary, and every exit resets the
                    // guard.
                    if (connectCancelled) {
                        appendLog("AIRPLAY: 用户已取消——中止配对")
                        sessionStarting.set(false)
                        return@run
                    }
                    if (shouldPair) {
                        appendLog("AIRPLAY: 0x4301 端点完整（${endpoint.ipAddresses.firstOrNull()}:${endpoint.airPlayPort}）——直接配对，不等 ctrl 邀请")
                    } else {
                        awaitCtrlInvite(endpoint.ssid, 4000L)
                    }
                    // A late 0x4301 endpoint held during the handover is merged in after host
                    // resolution, so its addresses and port take part before the client is built.
                    var resolved = resolveEndpointHost(endpoint, source)
                    val pending = pendingEndpointUpdate
                    if (pending != null) {
                        pendingEndpointUpdate = null
                        resolved = preferEndpoint(pending, resolved)
                        appendLog("AIRPLAY: 并入交接期间晚到的 0x4301 端点 → ${resolved.ipAddresses.firstOrNull()}:${resolved.airPlayPort}")
                    }
                    if (connectCancelled) {
                        appendLog("AIRPLAY: 用户已取消——中止配对")
                        sessionStarting.set(false)
                        return@run
                    }

                    fun newClient(): AirPlayClient =
                        AirPlayClient(context, resolved, source, endpoint.ssid) { line -> appendLog(line) }

                    // Any previous session is retired before the new client is created and the BT
                    // session is marked active.
                    retireSession()
                    BtSessionGate.setSessionActive(true)
                    phaseHint = "AirPlay 配对中…"
                    connectBudget.enter(ConnectStage.PAIRING)
                    var client = newClient()
                    currentClient = client
                    drainPendingEndpoint(client)
                    appendLog("AIRPLAY: 连接候选 ${EndpointHosts.describeCandidates(client.currentEndpoint.ipAddresses)}（身份判定只看 pk，与地址无关）")
                    val featuresDeclinePairing =
                        AirPlayFeatures.supportsPairing(client.currentEndpoint.advertisedFeatures) == false
                    val receiverKey = PairingMemory.receiverKey(
                        client.currentEndpoint.publicKey,
                        client.currentEndpoint.deviceIdentifier,
                        endpoint.ssid,
                    )
                    val gate = PairingMemory.decide(
                        PairingMemory.read(context), receiverKey, System.currentTimeMillis(),
                    )
                    // Pairing is skipped when the TXT features explicitly decline it (false, not
                    // unknown) or when a recent deterministic rejection for this receiver key is
                    // still remembered.
                    val pairingSkipped = featuresDeclinePairing || gate == PairingGate.SKIP_SETUP
                    var keys: PairVerifyClient.ControlKeys?
                    if (pairingSkipped) {
                        if (gate == PairingGate.SKIP_SETUP) {
                            client.skipPairing("上次连接被车机确定性拒绝配对（15 分钟内不重复尝试；配对成功或过期后自动恢复）")
                        } else {
                            client.skipPairing("TXT features 未声明 HK_PAIRING_AND_ENCRYPT")
                        }
                        // After skipping pairing, the control connection is reopened before the
                        // plain setup.
                        client.reconnect()
                        keys = null
                    } else {
                        keys = client.runPairing()
                    }
                    // Cancellation is checked after pairing as well. The new client is retired so
                    // no half-open session stays behind.
                    if (connectCancelled) {
                        retireSession()
                        appendLog("AIRPLAY: 用户已取消——中止配对")
                        sessionStarting.set(false)
                        return@run
                    }
                    // This is evaluated a second time below because the client and keys may be
                    // replaced here. The plain-session decision then reads the flags of the client
                    // that made the last attempt.
                    if (pairingFallback(
                            keys != null, pairingSkipped,
                            client.pairSetupRejected, client.pairingForbidden, client.attemptedPairing,
                            client.pairingUnsupported, client.pairingTerminal,
                        ).useBtRetireHack
                    ) {
                        detachActiveBtSessions()
                        client = newClient()
                        currentClient = client
                        drainPendingEndpoint(client)
                        keys = client.runPairing()
                        if (connectCancelled) {
                            retireSession()
                            appendLog("AIRPLAY: 用户已取消——中止配对")
                            sessionStarting.set(false)
                            return@run
                        }
                    }
                    // Decided after any second pairing attempt, from the final client's flags and
                    // whether keys were obtained.
                    val usePlainSession = pairingFallback(
                        keys != null, pairingSkipped,
                        client.pairSetupRejected, client.pairingForbidden, client.attemptedPairing,
                        client.pairingUnsupported, client.pairingTerminal,
                    ).usePlainSession
                    if (usePlainSession) {
                        phaseHint = "建立明文会话…"
                        appendLog("AIRPLAY: 配对不可用（" +
                            (if (client.pairingUnsupported) "接收端不支持" else "配对失败") +
                            "）——改用 et=NONE 明文会话 + AES-CTR 屏幕流（catplay 接收端分类 1/2）")
                        if (client.pairingTerminal) {
                            appendLog("AIRPLAY: ⚠ 本会话无共享密钥（车机拒绝配对）：画面正常，**音频与触摸不可用**。要恢复声音需在车机侧删掉本机的配对记录后重连")
                        }
                        if (!client.reconnect()) {
                            appendLog("AIRPLAY: 明文会话首次重连未成功——继续按窗口重试 SETUP")
                        }
                    }
                    // Only deterministic failures are remembered, which makes later rounds for
                    // this receiver key skip pairing through the gate above. Transient failures
                    // are retried normally.
                    val trouble = client.pairingTrouble
                    if (trouble != null && trouble.deterministic) {
                        PairingMemory.record(context, receiverKey, trouble.stage, trouble.rawCode)
                        uiHintSink?.invoke("配对失败：${trouble.advice}")
                        appendLog("AIRPLAY: 车机确定性拒绝配对（${trouble.text}）——已记录，15 分钟内不再重复尝试。建议：${trouble.advice}")
                    }
                    // A successful pairing clears the stored rejection record.
                    if (keys != null) {
                        PairingMemory.clear(context)
                    }
                    // No keys and no plain fallback ends the round. The finally block still resets
                    // the guard and the BT gate.
                    if (keys == null && !usePlainSession) {
                        return@run
                    }
                    phaseHint = if (keys != null) "配对完成，建立 CarPlay 会话…" else "建立明文会话…"
                    if (keys != null) {
                        appendLog("AIRPLAY: ✓ 配对完成")
                    }
                    var sharedSecret = keys?.sharedSecret
                    connectBudget.enter(ConnectStage.SETUP)
                    var setup = runInitialSetup(client, usePlainSession, pairingSkipped)
                    // The round began without pairing and a plain SETUP failed. Pairing is then
                    // tried once more, allowing up to 30000 ms, and SETUP is rerun under the new
                    // secret.
                    if (setup == null && usePlainSession && pairingSkipped) {
                        val retryKeys = client.retryWithPairing(30000L)
                        if (retryKeys != null) {
                            PairingMemory.clear(context)
                            sharedSecret = retryKeys.sharedSecret
                            setup = client.runSetup()
                        }
                    }
                    // Pairing succeeded but SETUP failed. The round falls back to an unencrypted
                    // session on a fresh connection, waiting up to 5000 ms for the reconnect.
                    if (setup == null && keys != null) {
                        client.retryWithoutEncryption("配对已完成但 SETUP 被 403 拒绝")
                        if (client.reconnect(5000)) {
                            setup = client.runSetup()
                            if (setup != null) {
                                appendLog("AIRPLAY: ✓ 明文会话建立成功——接收端不接受加密会话")
                            }
                            // The plain session carries no secret, so later channels must not use
                            // the pairing keys.
                            sharedSecret = null
                        } else {
                            appendLog("AIRPLAY: 明文降级重连失败——接收端可能已关闭该连接")
                        }
                    }
                    if (setup == null) {
                        phaseHint = "接收端拒绝了会话建立（SETUP 未通过）"
                        appendLog("AIRPLAY: 会话建立失败——主动关闭控制通道，本轮结束")
                        uiHintSink?.invoke("接收端拒绝了会话建立（SETUP）——请查看日志中的 deviceID 提示")
                        runCatching { client.close() }
                        return@run
                    }
                    val setupInfo: AirPlayClient.SetupInfo = setup

                    connectBudget.enter(ConnectStage.FIRST_FRAME)
                    // Stored before the event channel opens, so audio and other channels of this
                    // session see the same secret (null for plain sessions).
                    currentSharedSecret = sharedSecret
                    currentAudioHost = client.activeHost
                        ?: EndpointHosts.candidates(client.currentEndpoint.ipAddresses).firstOrNull()
                    client.connectEventChannel(sharedSecret, setupInfo) { event ->
                        appendLog("EVENT: $event")
                    }
                    client.assertModes()
                    // Each HID device announced by SETUP gets input mode 0 before streaming
                    // starts.
                    for (uuid in setupInfo.hidDeviceUuids) {
                        client.sendHidSetInputMode(uuid, 0)
                    }
                    // No screen stream ends the round here, and the finally block releases the BT
                    // gate.
                    val info = client.runScreenStream(sharedSecret, setupInfo.displayUuid) ?: return@run
                    val activeHost = client.activeHost
                        ?: EndpointHosts.candidates(client.currentEndpoint.ipAddresses).firstOrNull()
                    val keepAlivePort = setupInfo.keepAlivePort
                    if (activeHost != null && keepAlivePort != null) {
                        client.startKeepAlive(activeHost, keepAlivePort)
                    }
                    client.startFeedbackLoop()
                    val tunnel = client.runIapTunnel(sharedSecret)
                    if (tunnel != null) {
                        tunnel.onIapMessage = { frame ->
                            if (frame.messageId != 0) {
                                val hex = frame.body.joinToString(" ") { "%02x".format(it) }
                                appendLog("TUNNEL: rx 0x${frame.messageId.toString(16)} (${Iap2MessageIds.nameOf(frame.messageId)}) ${frame.body.size}B" +
                                    (if (frame.body.isNotEmpty()) " hex=${hex.take(120)}" else ""))
                            }
                        }
                    }

                    if (activeHost != null) {
                        // Without a context the scale stays at 100%.
                        val scalePercent = appContext?.let { DisplayPrefs.scalePercent(it) } ?: 100
                        val factor = scalePercent / 100.0f
                        // Scaled, floored to at least 320 wide and 180 high, then rounded down to
                        // even. For example, 1366 at 90% gives 1229.4, then 1229, then 1228.
                        val requestedWidth = (setupInfo.displayWidth * factor).toInt().coerceAtLeast(320) / 2 * 2
                        val requestedHeight = (setupInfo.displayHeight * factor).toInt().coerceAtLeast(180) / 2 * 2
                        val profile = appContext?.let { ConnectionProfilePrefs.get(it) } ?: ConnectionProfile.AUTO
                        // The frame rate comes from the connection profile, a local preference of
                        // 60 and the car's maxFps. It is logged only when it ends up other than
                        // 60.
                        val targetFps = DisplayTuning.targetFps(profile, 60, setupInfo.maxFps)
                        activeScalePercent = scalePercent
                        activeTargetFps = targetFps
                        VirtualLauncher.setStreamFps(targetFps)
                        if (targetFps != 60) {
                            val suggestion = DisplayTuning.suggestedScalePercent(profile)
                                ?.let { "；建议缩放 ${it}%（当前 ${scalePercent}%）" }
                            appendLog("CONN: 目标帧率 ${targetFps}fps——车机 maxFPS=${setupInfo.maxFps}，本地偏好 60（档位「${profile.label}」）" +
                                (suggestion ?: ""))
                        }
                        activeCarWidth = setupInfo.displayWidth
                        activeCarHeight = setupInfo.displayHeight
                        activeCarResolutionFromCar = setupInfo.displayFromCar
                        // Touch coordinates are mapped from the car canvas to the stream size
                        // actually requested.
                        TouchRouter.setCoordinateScale(setupInfo.displayWidth, setupInfo.displayHeight, requestedWidth, requestedHeight)
                        CarLifeHijack.setViewSize(setupInfo.displayWidth, setupInfo.displayHeight)
                        CarLifeHijack.setRequestedResolution(setupInfo.displayWidth, setupInfo.displayHeight)
                        (minOf(requestedWidth, requestedHeight) * 420.0f / 540.0f).toInt().coerceIn(120, 1680)
                        val carLife = CarLifeHijack.isEnabled(context)
                        val streamWidth: Int
                        val streamHeight: Int
                        if (carLife) {
                            val (videoWidth, videoHeight) = CarLifeHijack.videoSize
                            // The CarLife engine size gets the same minimum and even rounding as
                            // the requested size.
                            streamWidth = videoWidth.coerceAtLeast(320) / 2 * 2
                            streamHeight = videoHeight.coerceAtLeast(180) / 2 * 2
                        } else {
                            streamWidth = requestedWidth
                            streamHeight = requestedHeight
                        }
                        activeStreamWidth = streamWidth
                        activeStreamHeight = streamHeight
                        val resolutionSource = if (setupInfo.displayFromCar) "（/info 通告）" else "（车机未通告·手机横屏兜底）"
                        appendLog("DISPLAY: 车机 ${setupInfo.displayWidth}×${setupInfo.displayHeight}$resolutionSource → 流 ${streamWidth}×${streamHeight}（${scalePercent}%）@${targetFps}fps")
                        // Differs only in CarLife mode, where the engine's current size replaces
                        // the requested one.
                        if (streamWidth != requestedWidth || streamHeight != requestedHeight) {
                            appendLog("DISPLAY: 码流尺寸由 CarLife 引擎决定（申请 ${requestedWidth}×${requestedHeight}，建链时刻 ${streamWidth}×${streamHeight}）——引擎收到车机分辨率后会重建编码器，实际尺寸以界面显示为准")
                        }
                        appContext?.let {
                            DisplayPrefs.recordSession(
                                it, setupInfo.displayWidth, setupInfo.displayHeight,
                                setupInfo.displayFromCar, streamWidth, streamHeight,
                            )
                        }
                        // Only CarLife supplies a live size source, so the sender can follow
                        // encoder rebuilds. Otherwise the size is fixed at creation.
                        val videoSizeSource: (() -> Pair<Int, Int>)? =
                            if (carLife) ({ CarLifeHijack.videoSize }) else null
                        videoSender = VideoSender(
                            activeHost, info.dataPort, info.cipher, streamWidth, streamHeight, targetFps,
                            { line -> appendLog(line) },
                            {
                                appendLog(">>> CarPlay 会话结束（推流终止）——恢复蓝牙探测")
                                BtSessionGate.setSessionActive(false)
                                ScreenDimmer.setSessionActive(false)
                                appContext?.let { AppOrientationCompat.resetAllAsync(it, ::appendLog) }
                                attributeAudioTeardown()
                            },
                            setupInfo.keepAliveSendStatsAsBody, videoSizeSource,
                        )
                        videoSender?.openDataPort()
                    }

                    client.record()
                    SessionTrace.markLinked()
                    if (activeHost != null) {
                        val sender = videoSender
                        if (sender == null) {
                            appendLog("MODE: 视频通道未创建，本轮无画面")
                        } else if (sender.startPassthrough()) {
                            appendLog("MODE: CarLife 直通（车机画面 = 本机 CarLife+）")
                            // Tracks encoder size changes after linking. Degradation is only
                            // reported once a car canvas size is known (width above 0).
                            CarLifeHijack.onActualStreamSize = { width, height ->
                                activeStreamWidth = width
                                activeStreamHeight = height
                                appContext?.let { DisplayPrefs.updateLastStream(it, width, height) }
                                val degraded = activeCarWidth > 0 &&
                                    (width != activeCarWidth || height != activeCarHeight)
                                appendLog("DISPLAY: 实际码流 ${width}×${height}" +
                                    (if (degraded) "（引擎降档，车机画布 ${activeCarWidth}×${activeCarHeight}）" else ""))
                            }
                            CarLifeHijack.attach(sender) { line -> appendLog(line) }
                            ScreenDimmer.setSessionActive(true)
                        } else {
                            appendLog("MODE: 数据端口未就绪，直通启动失败")
                        }
                        if (!CarLifeHijack.isStreaming()) {
                            appendLog("MODE: 尚未收到 CarLife 画面——先在 CarLife+ 里进入「无线连接」，画面会自动接上（无需重连车机）")
                        }
                        startFirstFrameGate()
                    }
                    // Audio joins after RECORD was sent, so RECORD is sent again to activate it.
                    if (startAudioChannel(context, client, sharedSecret, activeHost)) {
                        appendLog("AUDIO: 音频流已加入——补发 RECORD 激活（流后加入会话）")
                        client.record()
                    }
                } catch (e: Throwable) {
                    appendLog("AIRPLAY: 配对线程异常 - ${e.message ?: e.javaClass.simpleName}")
                } finally {
                    appendLog(connectBudget.summary())
                    sessionStarting.set(false)
                    val sender = videoSender
                    // The BT gate is released and a held late endpoint replayed only when no
                    // stream is running. A running sender keeps the gate active until its stop
                    // callback releases it.
                    if (sender == null || !sender.isRunning()) {
                        BtSessionGate.setSessionActive(false)
                        val late = pendingEndpointUpdate
                        // A held endpoint is dropped, not replayed, once the user has cancelled.
                        if (late != null && !connectCancelled) {
                            pendingEndpointUpdate = null
                            appendLog(">>> 收尾时发现暂存的晚到 0x4301——立即按新端点重走一轮")
                            // Runs on its own thread after sessionStarting was reset above, so the
                            // replayed call can take the single-flight guard itself.
                            Bg.run("late-endpoint-retry") {
                                onCarPlayEndpoint(late, "0x4301 晚到（本轮收尾补投）")
                            }
                        }
                    }
                }
            }
        }

        val configuration = Iap2SenderSession.WifiConfiguration(
            endpoint.ssid, endpoint.passphrase, endpoint.channel, endpoint.securityType,
        )
        // Same hotspot already bound with a live network: continue at once without rejoining.
        if (boundCarSsid == endpoint.ssid && wifiConnector?.currentNetwork != null) {
            appendLog(">>> [$source] 已绑定车机热点 ${endpoint.ssid}，跳过重复绑定")
            continueWithNetwork(true)
            return
        }
        connectBudget.enter(ConnectStage.WIFI)
        Bg.run("wifi-join-on-endpoint") {
            val connector = wifiConnector
            connector?.registerSuggestion(configuration.ssid, configuration.passphrase, configuration.securityType)
            if (connectCancelled) {
                sessionStarting.set(false)
                return@run
            }
            when (val result = joinCarWifiSpecifier(configuration, false)) {
                is WifiCarPlayConnector.JoinResult.Joined -> continueWithNetwork(true)
                WifiCarPlayConnector.JoinResult.Unsupported ->
                    waitForManualWifiThenContinue(configuration) { joined -> continueWithNetwork(joined) }
                WifiCarPlayConnector.JoinResult.Unavailable -> {
                    // Waits up to 8000 ms for the system to join through the registered
                    // suggestion, and stops early if the user cancels.
                    val bound = if (connector != null && !connectCancelled) {
                        connector.bindCurrentWifiBlocking(8000L) { connectCancelled }
                    } else {
                        null
                    }
                    if (bound != null) {
                        boundCarSsid = configuration.ssid
                        phaseHint = "已加入车机热点"
                        ctrlAdvertiser?.ensureForNetwork(configuration.ssid, true, connector?.currentNetwork)
                        appendLog(">>> WiFi 由系统自动连上（热点建议生效，无需确认框），ctrl 广播已重新注册")
                        continueWithNetwork(true)
                    } else {
                        promptSpecifierFailed(configuration, false)
                        // After the prompt, a bind that happened meanwhile for this SSID still
                        // lets the round continue. Otherwise the guard is released.
                        if (boundCarSsid == configuration.ssid && wifiConnector?.currentNetwork != null) {
                            continueWithNetwork(true)
                        } else {
                            sessionStarting.set(false)
                        }
                    }
                }
            }
        }
    }
}
