package io.github.lantevik.carptocar

import android.content.Context
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.audio.AudioProfile
import io.github.lantevik.carptocar.audio.AudioSender
import io.github.lantevik.carptocar.bt.BtProfiles
import io.github.lantevik.carptocar.bt.BtSessionGate
import io.github.lantevik.carptocar.bt.Iap2BluetoothClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.bt.TargetDevicePrefs
import io.github.lantevik.carptocar.capture.HiddenDisplaySource
import io.github.lantevik.carptocar.carlife.CarLifeHijack
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.input.TouchRouter
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.net.WifiP2pCarPlayConnector
import io.github.lantevik.carptocar.net.WifiP2pGroupNames
import io.github.lantevik.carptocar.service.CarPlayService
import io.github.lantevik.carptocar.ui.ScreenDimmer
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.SessionTrace
import io.github.lantevik.carptocar.video.VideoSender

/**
 * Process-wide home for the active CarPlay session, bluetooth server handle, and lifecycle state.
 */
object SessionController {

    @Volatile var videoSender: VideoSender? = null
    @Volatile var audioSender: AudioSender? = null
    @Volatile var audioInCallMode: Boolean = false
    /** Whether the user currently wants a session running. */
    @Volatile var sessionWanted: Boolean = false

    /**
     * User-facing status text; disconnect sets it to null.
     */
    @Volatile var phaseHint: String? = null
    @Volatile var currentHiddenSource: HiddenDisplaySource? = null
    @Volatile var currentClient: AirPlayClient? = null
    /** AirPlay shared secret of the current session; needed to start the audio channel. */
    @Volatile var currentSharedSecret: ByteArray? = null
    @Volatile var currentAudioHost: String? = null
    @Volatile var bluetoothServer: Iap2BluetoothServer? = null
    /** Phone-side IAP2 bluetooth client. */
    var bluetoothClient: Iap2BluetoothClient? = null
    /** Latest pending car CarPlay endpoint update, if any. */
    @Volatile var pendingEndpointUpdate: Iap2SenderSession.CarPlayEndpoint? = null
    /** Browser for the car's CarPlay service endpoint. */
    var endpointBrowser: CarPlayServiceBrowser? = null
    /** App-scoped WiFi join for the car hotspot. */
    var wifiConnector: WifiCarPlayConnector? = null
    /** Wi-Fi Direct join for P2P group (DIRECT-*) hotspots. */
    var p2pConnector: WifiP2pCarPlayConnector? = null
    /** Car hotspot SSID whose network is currently bound. */
    @Volatile var boundCarSsid: String? = null
    /** Start of the current pending-wait window; 0 = not waiting. */
    @Volatile var pendingWaitBudgetStartedAt: Long = 0L
    @Volatile var pendingWaitGaveUp: Boolean = false

    /** WiFi password / PSK from this live session; never persist or log it. */
    @Volatile var lastWifiPsk: String? = null
    /**
     * Polled by the Wi-Fi join loops; only startConnection clears it here.
     */
    @Volatile var connectCancelled: Boolean = false
    /** Publisher of the _carplay-ctrl service. */
    var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    /** Notified with the car hotspot SSID when its credentials arrive. */
    @Volatile var ssidSink: ((String) -> Unit)? = null
    @Volatile var rejectedCallProfileKey: String? = null
    @Volatile var activeCallProfile: AudioProfile? = null

    /**
     * When null, the Bluetooth diagnostic and the orientation reset are skipped.
     */
    @Volatile var appContext: Context? = null

    /**
     * Serializes app-scoped Wi-Fi bind state.
     */
    val wifiBindLock = Any()

    /**
     * Called when the user taps the "connect" button.
     */
    fun startConnection(context: Context) {
        // Flags are reset before the service and Bluetooth start, so loops that poll
        // connectCancelled see the new attempt.
        connectCancelled = false
        sessionWanted = true
        SessionTrace.sessionStart("用户点击启动连接")
        // 0 marks "not waiting", so the pending-wait window starts fresh for this attempt.
        pendingWaitBudgetStartedAt = 0L
        pendingWaitGaveUp = false
        phaseHint = "蓝牙就绪，等待车机回连…"
        // A new connect resets now-playing de-duplication.
        resetNowPlayingDedupe()
        CarPlayService.start(context)

        // Reset the invite count and publish ctrl in the background.
        ctrlAdvertiser?.resetInviteCount()
        // Publishing runs in the background so the tap handler does not block.
        Bg.run("ctrl-publish") { ctrlAdvertiser?.start() }

        bluetoothClient?.start()
        bluetoothServer?.start()
        // Diagnostic: log which Bluetooth profiles of the target car are currently connected.
        Bg.run("bt-profile-diag") {
            // Without appContext or a saved target car, the diagnostic is skipped.
            val ctx = appContext ?: return@run
            val car = TargetDevicePrefs.get(ctx) ?: return@run
            // A null or empty profile list is logged as "未连接".
            val profiles = BtProfiles
                .connectedNames(context.applicationContext, car.address)
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString("/") ?: "未连接"
            appendLog("BT-PROFILE: 连接前「${car.name}」的蓝牙配置文件状态=$profiles")
        }
    }

    /**
     * Called when the user manually disconnects: ends the session and stops the keep-alive service.
     */
    fun disconnect(context: Context) {
        // A screen-capture grant lapses once the service stops.
        val projectionConsumed = CarPlayService.mediaProjection != null
        sessionWanted = false
        SessionTrace.sessionEnd("用户手动断开")
        pendingEndpointUpdate = null
        // Per-session teardown runs before the service and Bluetooth stop, so senders and the
        // AirPlay client are closed while their transports still exist.
        retireSession()

        // Drop the live bluetooth session links.
        detachActiveBtSessions()
        phaseHint = null

        CarPlayService.stop(context)
        bluetoothServer?.stop()
        bluetoothClient?.stop()
        ctrlAdvertiser?.stop()
        endpointBrowser?.stop()
        wifiConnector?.release()
        p2pConnector?.release()
        boundCarSsid = null
        if (projectionConsumed) {
            appendLog("已手动断开并停止保活服务（常亮已恢复）；投屏授权已随服务停止失效，下次连接如需声音请重新申请")
        } else {
            appendLog("已手动断开并停止保活服务（常亮已恢复）")
        }
    }

    /**
     * Tear down only the per-session state — video/audio senders, the hidden display source and the
     * AirPlay client — without stopping the foreground service or the bluetooth server.
     */
    fun retireSession() {
        CarLifeHijack.detach()
        CarLifeHijack.onActualStreamSize = null
        videoSender?.stop()
        videoSender = null
        ScreenDimmer.sessionActive = false

        audioSender?.stop()
        audioSender = null
        audioInCallMode = false
        activeCallProfile = null
        this.rejectedCallProfileKey = null
        // Clearing the secret makes maybeStartAudioNow return early until a new paired session
        // stores one.
        currentSharedSecret = null
        currentAudioHost = null

        currentHiddenSource?.release()
        currentHiddenSource = null

        // Clear touch routing state for the next session.
        TouchRouter.reset()

        // Cancel and close the AirPlay client.
        this.currentClient?.cancelled = true
        this.currentClient?.close()
        this.currentClient = null
        BtSessionGate.sessionActive = false

        // Reset app orientation overrides in the background, logging through appendLog.
        appContext?.let {
            AppOrientationCompat.resetAllAsync(it, ::appendLog)
        }
    }

    /**
     * Starts the audio channel for a live session once screen capture is authorised; no-op if
     * audio is already running.
     */
    @Synchronized
    fun maybeStartAudioNow(context: Context) {
        // No client means no live session; audio is not started here in that case.
        val client = currentClient ?: run {
            appendLog("MODE: 投屏已就绪（当前无会话——下次连接时自动启用音频）")
            return
        }
        // A plaintext (unpaired) session has no shared secret, so audio cannot be started.
        val secret = currentSharedSecret ?: run {
            appendLog("MODE: 明文会话（未配对）无共享密钥——不补启音频")
            return
        }
        val existing = audioSender
        // Only a running sender counts; a stopped one is replaced by a new channel.
        if (existing?.isRunning() == true) return
        appendLog("MODE: 会话进行中，动态补启音频通道…")
        startAudioChannel(context, client, secret, currentAudioHost)
    }

    /**
     * Handles car hotspot credentials (0x5703): stores the PSK and joins the hotspot unless a
     * session is already streaming.
     */
    fun onWifiCredentials(wifi: Iap2SenderSession.WifiConfiguration) {
        // While streaming, only refresh the PSK; keep the current WiFi binding and ctrl advertisement.
        if (videoSender?.isRunning() == true) {
            // The PSK is still refreshed while streaming, but the SSID sink, ctrl advertiser and
            // Wi-Fi join are left alone.
            lastWifiPsk = wifi.passphrase
            appendLog("0x5703 冗余凭据（会话推流中）——保持现有 WiFi 绑定与 ctrl 广播不变")
            return
        }

        ssidSink?.invoke(wifi.ssid)
        lastWifiPsk = wifi.passphrase
        phaseHint = "拿到车机热点凭据，绑定 WiFi…"
        appendLog(">>> 拿到车机热点凭据（0x5703）——立即绑定 WiFi + 广播 _carplay-ctrl")
        // The advertiser is first aligned by SSID only; once a join succeeds it is registered
        // again with the joined network.
        ctrlAdvertiser?.ensureForNetwork(wifi.ssid)
        appendLog("CTRL: 广播已在启动连接时发布，此处对齐到热点 ${wifi.ssid}")
        autoJoinCarWifi(wifi)
    }

    /**
     * Join the car hotspot in the background: Wi-Fi Direct for P2P groups, else an app-scoped
     * network, falling back to a system-level join.
     */
    private fun autoJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        Bg.run("wifi-auto-join") {
            // Credentials that arrive after a cancelled connect do not start a join.
            if (connectCancelled) return@run

            // The suggestion is registered before any join, so it exists whichever path below
            // succeeds.
            wifiConnector?.registerSuggestion(wifi.ssid, wifi.passphrase, wifi.securityType)

            // DIRECT-* hotspots are Wi-Fi Direct groups: try a P2P join first and fall through to
            // the app-scoped specifier join on failure.
            if (WifiP2pGroupNames.isP2pGroupName(wifi.ssid)) {
                val p2p = joinCarWifiViaP2p(wifi)
                // Any other result, including NotApplicable when there is no P2P connector, falls
                // through to the app-scoped join.
                if (p2p is WifiP2pCarPlayConnector.Result.Joined) return@run
                appendLog(
                    "WIFI: Wi-Fi Direct 加入未成功（$p2p）——继续尝试应用专属网络",
                )
            }

            // shellReady = false skips the forget-saved-network prompt on this automatic path.
            val join = joinCarWifiSpecifier(wifi, shellReady = false)

            when (join) {
                is WifiCarPlayConnector.JoinResult.Joined -> return@run
                WifiCarPlayConnector.JoinResult.Unsupported -> {
                    appendLog("WIFI: 热点安全类型 ${wifi.securityType} 无法用应用专属网络表达——退回系统级加入")
                    legacyJoinCarWifi(wifi, shellReady = false)
                }

                WifiCarPlayConnector.JoinResult.Unavailable -> promptSpecifierFailed(
                    wifi = wifi,
                    shellReady = false,
                )
            }
        }
    }

    /**
     * Join a Wi-Fi Direct group car hotspot and re-register the ctrl advertisement on it.
     *
     * Returns the connector's result so the caller can fall back to the specifier join on failure.
     */
    private fun joinCarWifiViaP2p(
        wifi: Iap2SenderSession.WifiConfiguration,
    ): WifiP2pCarPlayConnector.Result {
        // NotApplicable lets the caller fall through to the specifier join.
        val connector = p2pConnector ?: return WifiP2pCarPlayConnector.Result.NotApplicable
        phaseHint = "正在以 Wi-Fi Direct 加入 ${wifi.ssid}…"
        appendLog(
            ">>> \"${wifi.ssid}\" 是 Wi-Fi Direct 组（DIRECT- 前缀）——改用 P2P 加入，" +
                "BSSID=${wifi.bssid ?: "(车机未给)"} channel=${wifi.channel}",
        )
        // The trailing lambda polls connectCancelled, so a disconnect during the join can end it.
        val result = connector.joinGroup(
            wifi.ssid,
            wifi.passphrase,
            wifi.bssid,
            wifi.channel,
        ) { connectCancelled }
        if (result is WifiP2pCarPlayConnector.Result.Joined) {
            boundCarSsid = wifi.ssid
            phaseHint = "已加入车机热点（Wi-Fi Direct）"
            // The group's own network is passed so the advertisement is bound to it.
            ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, result.network)
            appendLog(">>> 已通过 Wi-Fi Direct 加入 \"${wifi.ssid}\"，ctrl 广播已重新注册，等待车机 ctrl 邀请")
        }
        return result
    }

    /**
     * Join the car hotspot as an app-scoped network (not saved as system WiFi) and re-register the
     * ctrl advertisement on it.
     */
    private fun joinCarWifiSpecifier(
        wifi: Iap2SenderSession.WifiConfiguration,
        shellReady: Boolean,
    ): WifiCarPlayConnector.JoinResult {
        // Without a connector this reports Unavailable, which leads autoJoinCarWifi to the failure
        // prompt.
        val connector = wifiConnector ?: return WifiCarPlayConnector.JoinResult.Unavailable
        if (shellReady) {
            promptForgetSavedNetworkIfAny(wifi.ssid)
            // The prompt can take time, so cancellation is checked again before joining.
            if (connectCancelled) return WifiCarPlayConnector.JoinResult.Unavailable
        }
        phaseHint = "正在加入车机热点 ${wifi.ssid}…（不影响移动数据）"
        appendLog(
            ">>> 以应用专属网络加入 \"${wifi.ssid}\"（不保存为系统 WiFi，其它应用继续走 4G/5G）",
        )
        // Serialize the bind check and join; skip the join if this hotspot's network is already bound.
        val result = synchronized(wifiBindLock) {
            val existing = connector.currentNetwork
            // A rejoin is skipped only when both the SSID matches and the connector still holds a
            // network; a matching SSID with a null network joins again.
            if (boundCarSsid == wifi.ssid && existing != null) {
                appendLog("WIFI: 应用专属网络已在位——跳过重复加入")
                WifiCarPlayConnector.JoinResult.Joined(existing)
            } else {
                connector.joinCarPlayNetwork(
                    wifi.ssid,
                    wifi.passphrase,
                    wifi.securityType,
                    15000L,
                ) { connectCancelled }
            }
        }
        if (result is WifiCarPlayConnector.JoinResult.Joined) {
            boundCarSsid = wifi.ssid
            phaseHint = "已加入车机热点"
            ctrlAdvertiser?.ensureForNetwork(wifi.ssid, true, connector.currentNetwork)
            appendLog(">>> WiFi 已加入车机热点（应用专属网络），ctrl 广播已重新注册，等待车机 ctrl 邀请")
        } else {
            // Cancelled rounds are tagged so the log shows the failure came from the car link
            // dropping rather than the join itself.
            appendLog("WIFI: 应用专属网络加入未成功（${result::class.java.simpleName}）${
                if (connectCancelled) "——本轮已被取消（车机链路已断开），下一轮重来" else ""
            }")
        }
        return result
    }

}
