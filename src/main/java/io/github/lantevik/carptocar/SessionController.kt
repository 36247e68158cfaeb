package io.github.lantevik.carptocar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.airplay.PairVerifyClient
import io.github.lantevik.carptocar.airplay.PairingGate
import io.github.lantevik.carptocar.airplay.PairingMemory
import io.github.lantevik.carptocar.audio.AudioProfile
import io.github.lantevik.carptocar.audio.AudioProfileMemory
import io.github.lantevik.carptocar.audio.AudioSender
import io.github.lantevik.carptocar.audio.AudioTuning
import io.github.lantevik.carptocar.bt.BtProfiles
import io.github.lantevik.carptocar.bt.BtSessionGate
import io.github.lantevik.carptocar.bt.Iap2BluetoothClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.bt.TargetDevicePrefs
import io.github.lantevik.carptocar.buick.ConnectionProfile
import io.github.lantevik.carptocar.buick.ConnectionProfilePrefs
import io.github.lantevik.carptocar.buick.DisplayTuning
import io.github.lantevik.carptocar.capture.HiddenDisplaySource
import io.github.lantevik.carptocar.carlife.CarLifeHijack
import io.github.lantevik.carptocar.carlife.CarLifeMediaInfo
import io.github.lantevik.carptocar.carlife.CarLifeProtocol
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2MessageIds
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.iap2.ReceiverProfile
import io.github.lantevik.carptocar.input.ConsumerKeys
import io.github.lantevik.carptocar.input.TouchReports
import io.github.lantevik.carptocar.input.TouchRouter
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat
import io.github.lantevik.carptocar.launcher.settings.DisplayPrefs
import io.github.lantevik.carptocar.media.MediaSessionsState
import io.github.lantevik.carptocar.media.NotificationAccess
import io.github.lantevik.carptocar.net.AirPlayFeatures
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.EndpointHosts
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.net.WifiP2pCarPlayConnector
import io.github.lantevik.carptocar.net.WifiP2pGroupNames
import io.github.lantevik.carptocar.net.WifiSavedNetworks
import io.github.lantevik.carptocar.service.CarPlayService
import io.github.lantevik.carptocar.ui.ScreenDimmer
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.ConnectBudget
import io.github.lantevik.carptocar.util.ConnectStage
import io.github.lantevik.carptocar.util.DebugFileLog
import io.github.lantevik.carptocar.util.SessionTrace
import io.github.lantevik.carptocar.util.SysShell
import io.github.lantevik.carptocar.video.VideoSender
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

public fun pairingFallback(
  keysEstablished: Boolean,
  noPairing: Boolean,
  pairSetupRejected: Boolean,
  pairingForbidden: Boolean,
  attemptedPairing: Boolean,
  pairingUnsupported: Boolean,
  pairingTerminal: Boolean = false,
): PairingFallback {
  // Requires an attempted pairing with no rejection, no forbiddance, no terminal state and no
  // no-pairing flag.
  val retireAndReprobe: Boolean = !keysEstablished && !pairingTerminal && !noPairing &&
      !pairSetupRejected && !pairingForbidden && attemptedPairing
  // Forbidden pairing also blocks the plain fallback.
  val usePlain: Boolean = !keysEstablished && !pairingForbidden &&
      (pairingUnsupported || attemptedPairing)
  return PairingFallback(useBtRetireHack = retireAndReprobe, usePlainSession = usePlain)
}

/**
 * Process-wide session singleton: takes the CarPlay endpoint reported by the car, joins its hotspot,
 * pairs over AirPlay and runs the stream.
 */
object SessionController {
    private const val AUDIO_PROFILE_PROBE_MS = 20000L
    private const val AUDIO_REBUILD_DELAY_MS = 2500L
    private const val CAR_WIFI_BIND_WAIT_MS = 45000L
    private const val CTRL_INVITE_WAIT_MS = 4000L
    private const val ENDPOINT_RESOLVE_WAIT_MS = 3000L
    private const val INITIAL_SETUP_WINDOW_MS = 30000L
    private const val JOIN_DIALOG_TIMEOUT_S = 90L
    private const val PAIRING_UPGRADE_WINDOW_MS = 30000L
    private const val PENDING_START_SESSION_WAIT_MS = 300000L
    private const val PROBE_TIMEOUT_MILLIS = 800
    private const val RECOVERY_SETTLE_MILLIS = 8000L
    private const val SPECIFIER_JOIN_TIMEOUT_MS = 15000L
    private const val SUGGESTION_JOIN_WAIT_MS = 8000L
    private const val WIFI_BIND_WAIT_S = 15L
    private const val WLAN_WAIT_TIMEOUT_MS = 120000L

    @Volatile var activeCarHeight: Int = 0

    @Volatile var activeCarResolutionFromCar: Boolean = false

    @Volatile var activeCarWidth: Int = 0

    @Volatile var activeStreamHeight: Int = 0

    @Volatile var activeStreamWidth: Int = 0

    @Volatile var audioPreferCompat = false

    @Volatile private var consumerReleaseCount = 0
    @Volatile private var iapEventMessageCount = 0

    private var lastPushedNowPlayingKey: String? = null

    @Volatile var logListener: ((String) -> Unit)? = null
    private var mediaWatchdogStarted = false
    private var nowPlayingBridgeInstalled = false
    @Volatile private var touchLogCount = 0

    private val logLock = Any()
    private val logBuilder = StringBuilder()
    private val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Volatile var logEnabled = true
    private val connectBudget = ConnectBudget { line -> appendLog(line) }

    @Volatile var activeScalePercent = 100

    @Volatile var activeTargetFps = 60

    @Volatile var audioEnabledForSession = true

    private val freezeRecovery = AtomicBoolean(false)

    fun ensure(context: Context) {
        // Only the application context is kept, so no Activity is retained by this object.
        appContext = context.applicationContext
        val app = context.applicationContext
        ensureSessionObjects(app)
        SessionTrace.attach(app)
        AppOrientationCompat.diagSink = SessionControllerAppendLog(this)
        SysShell.violationSink = SessionControllerAppendLog(this)
        installNowPlayingBridge()
        startMediaWatchdog()
    }

    /** Keeps asking the system to rebind the notification listener while it stays unbound;
     *  after three failed attempts the user is told once how to fix it. */
    private fun startMediaWatchdog() {
        // The flag limits this to one watchdog thread.
        if (mediaWatchdogStarted) return
        mediaWatchdogStarted = true
        val thread =
            Thread({
                var rebindAttempts = 0
                var hintShown = false
                while (true) {
                    // Polls every 60 s while the listener is bound and every 8 s while it is not.
                    val interval = if (NotificationAccess.isConnected) 60000L else 8000L
                    try {
                        Thread.sleep(interval)
                    } catch (e: InterruptedException) {
                        // An interrupt ends the watchdog for good.
                        return@Thread
                    }
                    if (!NotificationAccess.isConnected) {
                        // Attempts are not counted until a context exists.
                        val ctx = appContext ?: continue
                        rebindAttempts++
                        NotificationAccess.requestSystemRebind(ctx, SessionControllerAppendLog(this))
                        // The hint appears at most once per process. The attempt counter is never
                        // reset, even after a rebind succeeds.
                        if (!hintShown && rebindAttempts >= 3) {
                            appendLog("MEDIA: \u26a0 \u901a\u77e5\u4f7f\u7528\u6743\u5df2\u6388\u6743\u4f46\u7cfb\u7edf\u59cb\u7ec8\u6ca1\u7ed1\u5b9a\u76d1\u542c\u5668\u2014\u2014\u8bf7\u5230\u300c\u8bbe\u7f6e \u2192 \u901a\u77e5\u4f7f\u7528\u6743\u300d\u628a\u672c\u5e94\u7528\u5173\u6389\u518d\u6253\u5f00\u4e00\u6b21\uff08\u8f66\u673a\u6b4c\u540d\u4f9d\u8d56\u5b83\uff09")
                            uiHintSink?.invoke("\u8f66\u673a\u6b4c\u540d\u4e0d\u663e\u793a\uff1a\u8bf7\u5230\u300c\u8bbe\u7f6e \u2192 \u901a\u77e5\u4f7f\u7528\u6743\u300d\u628a\u672c\u5e94\u7528\u5173\u6389\u518d\u6253\u5f00")
                            hintShown = true
                        }
                    }
                }
            }, "media-watchdog")
        // Daemon, so this endless loop never keeps the process from exiting.
        thread.isDaemon = true
        thread.start()
    }

    private fun installNowPlayingBridge() {
        if (nowPlayingBridgeInstalled) return
        nowPlayingBridgeInstalled = true
        CarLifeHijack.addMediaInfoListener { info ->
            appendLog("EVENT: CarLife \u6b4c\u540d\u300c${info.song}\u300d\u2192 \u8865\u63a8 iAP2 0x5001 NowPlayingUpdate")
            pushNowPlayingAll()
        }
        MediaSessionsState.addListener {
            // Updates without a current track are ignored, so the last pushed track stays on the
            // car.
            val nowPlaying = MediaSessionsState.nowPlaying ?: return@addListener
            appendLog("EVENT: MediaSession \u6b4c\u540d\u300c${nowPlaying.title ?: "?"}\u300d\u2192 \u8865\u63a8 iAP2 0x5001 NowPlayingUpdate")
            pushNowPlayingAll()
        }
    }

    /** Pushes the current track to every connected car link, skipping repeats of the same title/artist. */
    private fun pushNowPlayingAll() {
        val playing = buildNowPlaying() ?: return
        // The key holds only title and artist. Play/pause or seek changes on the same track are
        // not pushed until resetNowPlayingDedupe clears it.
        val key = "${playing.title}|${playing.artist}"
        if (key == lastPushedNowPlayingKey) return
        lastPushedNowPlayingKey = key
        currentClient?.pushNowPlaying()
        bluetoothServer?.pushNowPlaying()
        bluetoothClient?.pushNowPlaying()
    }

    /**
     * After this, the next push goes out even if the track is unchanged.
     */
    fun resetNowPlayingDedupe() {
        lastPushedNowPlayingKey = null
    }

    /** Prefers the phone's media session; falls back to the latest CarLife media info. */
    private fun buildNowPlaying(): CarPlayNowPlaying? {
        val nowPlaying = MediaSessionsState.nowPlaying
        val title = nowPlaying?.title
        // A session without a title falls through to CarLife info, even if it has an artist or
        // duration.
        if (nowPlaying != null && title != null) {
            return CarPlayNowPlaying(
                title,
                nowPlaying.artist,
                null,
                nowPlaying.durationMs.coerceAtMost(2147483647L).toInt(),
                if (nowPlaying.playing) 1 else 2,
                nowPlaying.displayPositionAt(SystemClock.elapsedRealtime()).coerceAtMost(2147483647L).toInt(),
                appName = nowPlaying.pkg,
            )
        }
        // Returns null when neither source has anything, and then nothing is pushed.
        val info: CarLifeMediaInfo = CarLifeHijack.latestMediaInfo ?: return null
        return CarPlayNowPlaying(
            info.song.takeIf { it.isNotBlank() },
            info.artist.takeIf { it.isNotBlank() },
            info.album.takeIf { it.isNotBlank() },
            info.duration,
            1,
            0,
            appName = info.source.takeIf { it.isNotBlank() },
        )
    }

    fun appendLog(message: String) {
        // NUL characters are shown as the visible U+2400 symbol.
        val cleanMessage = if (message.indexOf(0.toChar()) >= 0) message.replace("\u0000", "\u2400") else message
        Log.i("CarPlaySender", cleanMessage)
        // Logcat and the debug file get every message; logEnabled only gates the in-memory buffer
        // and listener.
        appContext?.let { DebugFileLog.append(it, cleanMessage) }
        if (!logEnabled) return
        val line =
            synchronized(logLock) {
                // Formatting happens inside the lock because SimpleDateFormat is not thread-safe.
                val s = "[${timestamp.format(Date())}] $cleanMessage\n"
                logBuilder.append(s)
                // Keep the in-memory log bounded: past 40000 chars only the newest 20000 remain.
                if (logBuilder.length > 40000) {
                    // Trimming is by characters, so the oldest kept line may start mid-line. At
                    // 40010 chars, 20010 are removed.
                    logBuilder.delete(0, logBuilder.length - 20000)
                }
                s
            }
        // The listener is called outside the lock so a slow or re-entrant listener cannot block
        // other loggers.
        logListener?.invoke(line)
    }

    fun logText(): String = synchronized(logLock) { logBuilder.toString() }

    /** Routes a media key to the active media session, or to the audio manager as a fallback. */
    fun dispatchMediaKey(keyCode: Int) {
        val transportAction = MediaSessionsState.transportActionFor(keyCode)
        // A negative action means the key has no transport mapping. A failed dispatch also falls
        // back to AudioManager.
        if (transportAction >= 0 && MediaSessionsState.dispatchTransport(transportAction)) return
        val ctx = appContext ?: return
        val manager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A DOWN followed by an UP forms one complete key press.
        manager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        manager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    fun clearLog() {
        synchronized(logLock) {
            logBuilder.setLength(0)
        }
    }

    fun cancelConnecting(context: Context) {
        // The flag is set before disconnect so connect steps still running see the cancellation.
        connectCancelled = true
        appendLog("SESSION: \u7528\u6237\u53d6\u6d88\u8fde\u63a5\u2014\u2014\u6b63\u5728\u505c\u6b62\u84dd\u7259/WiFi \u94fe\u8def")
        disconnect(context)
        // The starting flag is only released after disconnect has run.
        sessionStarting.set(false)
        phaseHint = "\u5df2\u53d6\u6d88\u8fde\u63a5"
    }

    /** Called when the sender link closes; releases the "starting" state if streaming never began. */
    fun onSenderLinkClosed() {
        // Once video is streaming, a closed sender link does not end the session here.
        if (videoSender?.isRunning() == true) return
        // compareAndSet lets only one caller release the starting state. connectCancelled is set
        // only when a start was in progress.
        if (sessionStarting.compareAndSet(true, false)) {
            connectCancelled = true
            appendLog(">>> \u672c\u8f6e\u84dd\u7259\u94fe\u8def\u65ad\u5f00\u2014\u2014\u91ca\u653e\u300c\u4f1a\u8bdd\u5904\u7406\u4e2d\u300d\uff0c\u7b49\u5f85\u8f66\u673a\u91cd\u8fde\u7aef\u70b9\u63a5\u624b")
            SessionTrace.sessionEnd("\u84dd\u7259\u94fe\u8def\u65ad\u5f00\uff0c\u672a\u8fdb\u5165\u63a8\u6d41")
        }
    }

    // 解冻后自动重建会话的退避序（ms）
    private val recoveryBackoffMillis = longArrayOf(3_000L, 6_000L, 12_000L, 24_000L)

    fun onProcessResumed(frozenMillis: Long) {
        if (!sessionWanted) {
            appendLog("PROC: 解冻后用户已断开——不自动恢复")
            return
        }
        // Only one recovery runs at a time. The flag is cleared in the finally block, so a failed
        // recovery does not block the next resume.
        if (!freezeRecovery.compareAndSet(false, true)) {
            appendLog("PROC: 上一次解冻恢复还在进行——本次跳过")
            return
        }
        Bg.run("freeze-recovery") {
            try { recoverAfterFreeze(frozenMillis) }
            catch (e: Exception) { appendLog("PROC: 解冻恢复异常 - ${e.message ?: e.javaClass.simpleName}") }
            finally { freezeRecovery.set(false) }
        }
    }

    // 解冻后自检：画面仍在推则不动；否则按退避序重走最近一次可用的端点
    private fun recoverAfterFreeze(frozenMillis: Long) {
        // Integer division truncates, so 2999 ms logs as 2 s.
        val secs = frozenMillis / 1000
        // 给进程一点时间恢复再探
        sleepQuietly(1_500)

        if (isStreaming()) {
            appendLog("PROC: 解冻 " + secs + "s 后画面仍在推（CarLife 直通没断）——无需重建")
            return
        }

        // 自检：本地 CarLife 端口 + 车机 AirPlay 端点
        val ep = lastGoodEndpoint
        val carLifeAlive = probeLocalPort(CarLifeProtocol.PORT_CMD)
        val carPlayReachable = ep != null && probeEndpoint(ep)
        appendLog(
            "PROC: 解冻 ${secs}s 自检——CarLife:7240=" +
                (if (carLifeAlive) "在监听" else "已不在（引擎被一起冻掉/退出了）") +
                "，车机 AirPlay=" +
                (if (ep == null) "没有端点记录（本轮还没走到热点这一步）"
                 else if (carPlayReachable) "端口仍可达" else "不可达（多半已被车机撤掉会话）") +
                "，推流=" + (if (isStreaming()) "在" else "已断")
        )

        if (ep == null) {
            // 没有端点记录：只能重拉蓝牙，等车机回连
            appendLog("PROC: 无端点可重走——重新拉起蓝牙链路，等车机回连")
            restartBluetoothForRecovery()
            return
        }

        // Backoff delays total 3+6+12+24 = 45 s. Each attempt adds up to 8 s of waiting, so a full
        // failed run takes about 1.5 + 45 + 32 = 78.5 s, plus connect and handover time.
        for ((i, delay) in recoveryBackoffMillis.withIndex()) {
            // Checked both before and after each sleep, so a user disconnect or a stream that
            // recovered by itself ends the loop without another handover.
            if (connectCancelled) return
            if (isStreaming()) return
            sleepQuietly(delay)
            if (connectCancelled) return
            if (isStreaming()) return
            appendLog("PROC: 重建会话 第 ${i + 1}/${recoveryBackoffMillis.size} 次（退避 ${delay}ms · 端点 ${ep.ssid}）")
            // 残留的 sessionStarting 先强制释放，免得堵住重走
            if (sessionStarting.get()) {
                appendLog("PROC: 上一轮仍占着「会话处理中」——强制释放后重走交接")
                sessionStarting.set(false)
            }
            // 每轮重走前确保蓝牙链路在跑
            restartBluetoothForRecovery()
            onCarPlayEndpoint(ep, "解冻后自动恢复 #${i + 1}")
            // 最多等 8s 看推流是否起来
            var waited = 0L
            // Polls 16 times at 500 ms intervals. It stops early on cancel or once streaming
            // starts.
            while (waited < RECOVERY_SETTLE_MILLIS) {
                sleepQuietly(500)
                waited += 500
                if (connectCancelled) break
                if (isStreaming()) break
            }
            if (isStreaming()) {
                appendLog("PROC: ✓ 会话已自动恢复（第 ${i + 1} 次尝试）")
                return
            }
        }
        // Reaching here after a cancel or a late-starting stream is not a failure, so nothing is
        // logged.
        if (connectCancelled || isStreaming()) return
        appendLog("PROC: 自动恢复未成功（${recoveryBackoffMillis.size} 次退避都没起来）——请手动点「启动连接」；若反复如此，把日志发出来")
    }

    // 蓝牙两条链路都在跑就不动，否则都重新拉起（失败忽略）
    private fun restartBluetoothForRecovery() {
        // Restarts only when at least one link is down. Each start is wrapped separately so a
        // failing client start still lets the server start.
        if (bluetoothClient?.isRunning == true && bluetoothServer?.isRunning == true) return
        runCatching { bluetoothClient?.start() }
        runCatching { bluetoothServer?.start() }
        appendLog("PROC: 蓝牙链路已重新拉起（等车机重新下发 0x4301）")
    }

    // 本地 127.0.0.1 端口是否在监听
    private fun probeLocalPort(port: Int): Boolean {
        return try {
            // 800 ms connect timeout. Refused, timed-out or any other failed connect counts as not
            // listening, and use closes the socket either way.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), PROBE_TIMEOUT_MILLIS) }
            true
        } catch (_: Exception) { false }
    }

    // 车机 AirPlay 端点是否可达（优先 IPv4 地址）
    private fun probeEndpoint(ep: Iap2SenderSession.CarPlayEndpoint): Boolean {
        // A port of zero or below falls back to 7000.
        val port = if (ep.airPlayPort > 0) ep.airPlayPort else 7000
        // Prefers an IPv4 address, else takes the first one. With no addresses it returns false
        // without connecting.
        val host = ep.ipAddresses.firstOrNull { EndpointHosts.isIpv4(it) }
            ?: ep.ipAddresses.firstOrNull() ?: return false
        return try {
            Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MILLIS) }
            true
        } catch (_: Exception) { false }
    }

    private fun sleepQuietly(ms: Long) {
        // Restores the interrupt flag so callers can still see it. The sleep just ends early.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    // 由 UI 侧注入的回调
    @Volatile
    var ssidSink: ((String) -> Unit)? = null
    @Volatile
    var uiHintSink: ((String) -> Unit)? = null
    @Volatile
    var dialogSink: ((DialogSpec, (Boolean) -> Unit) -> Unit)? = null

    private fun ensureSessionObjects(context: Context) {
        // bluetoothServer marks that the objects exist. The second check inside the lock stops two
        // racing callers from building them twice.
        if (bluetoothServer != null) return

        synchronized(this) {
            if (bluetoothServer != null) return
            wifiConnector = WifiCarPlayConnector(context) { line -> appendLog(line) }.apply {
                // Clearing the bound SSID and setting phaseHint makes the notification show the
                // disconnect.
                onNetworkLost = { lostSsid ->
                    boundCarSsid = null
                    phaseHint = "车机热点已断开（" + lostSsid + "）"
                    uiHintSink?.invoke("车机热点 \"" + lostSsid + "\" 已断开——请重新启动连接")
                    appendLog(">>> 车机热点 \"" + lostSsid + "\" 已断开——本次会话需重新连接")
                }
            }
            p2pConnector = WifiP2pCarPlayConnector(context) { line -> appendLog(line) }
            val onWifiCreds: (Iap2SenderSession.WifiConfiguration) -> Unit =
                { wifi -> onWifiCredentials(wifi) }
            // Prefs are resolved on each call through appContext, giving null while it is unset.
            val resolvePrefs = { appContext?.let { TargetDevicePrefs.get(it) } }
            val nowPlayingSnapshot = { buildNowPlaying() }
            bluetoothServer = Iap2BluetoothServer(
                context,
                { line -> appendLog(line) },
                { ep -> onCarPlayEndpoint(ep, "车机回连") },
                onWifiCreds,
                { ep -> onLateEndpoint(ep, "车机回连") },
                resolvePrefs,
                nowPlayingSnapshot,
                SessionControllerSenderLinkClosed(this)
            )
            bluetoothClient = Iap2BluetoothClient(
                context,
                { line -> appendLog(line) },
                { ep -> onCarPlayEndpoint(ep, "主动连车机") },
                onWifiCreds,
                { ep -> onLateEndpoint(ep, "主动连车机") },
                resolvePrefs,
                nowPlayingSnapshot,
                SessionControllerSenderLinkClosed(this)
            )
            ctrlAdvertiser = CarPlayCtrlAdvertiser(context) { line -> appendLog(line) }

            endpointBrowser = CarPlayServiceBrowser(
                context,
                { line -> appendLog(line) },
                { info ->
                    val address = info.host?.hostAddress
                    // Only services whose host resolved to an address on the same network as the
                    // Wi-Fi connector's local addresses are accepted.
                    address != null && EndpointHosts.isSameNetwork(
                        address,
                        wifiConnector?.localIpv4Address(),
                        wifiConnector?.localIpv6Addresses() ?: emptyList(),
                    )
                }
            )
        }
    }

    fun statusLine(): String {
        val wifi = wifiConnector?.currentNetwork != null
        val bt = bluetoothServer?.isRunning == true
        // A missing advertiser maps to -1, so ctrl is true only for a positive port.
        val ctrl = (ctrlAdvertiser?.getPort() ?: -1) > 0
        return "wifi=" + wifi + " bt=" + bt + " ctrl=" + ctrl
    }

    fun isSessionRunning(): Boolean =
        videoSender?.isRunning() == true ||
            bluetoothServer?.isRunning == true ||
            bluetoothClient?.isRunning == true

    fun isStreaming(): Boolean = videoSender?.isRunning() == true

    fun notificationSummary(): String? {
        // 优先级：已连上车机在推 > 握手处理中 > 蓝牙已连等凭据 > 空闲待命
        val hint = phaseHint
        // Branch order sets priority. Streaming is reported even while a handover is still flagged
        // as starting.
        return when {
            videoSender?.isRunning() == true -> "已连上车机，正在镜像手机画面（点「断开」可停止）"
            sessionStarting.get() -> hint ?: "正在连接车机…"
            isSessionRunning() -> hint ?: "蓝牙已连上车机，等待它下发连接信息…"
            else -> hint ?: "空闲——等待车机靠近，或点「打开界面」查看"
        }
    }

    // Process-wide home for the active CarPlay session, bluetooth server handle, and lifecycle state.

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
    /** Publisher of the _carplay-ctrl service. */
    var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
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
        DebugFileLog.markSessionStart(context)
        // 0 marks "not waiting", so the pending-wait window starts fresh for this attempt.
        pendingWaitBudgetStartedAt = 0L
        pendingWaitGaveUp = false
        phaseHint = "蓝牙就绪，等待车机回连…"
        // A new connect resets now-playing de-duplication.
        resetNowPlayingDedupe()
        CarPlayService.start(context)
        if (CarLifeHijack.isEnabled(context)) CarLifeHijack.prewarm(context.applicationContext) { line -> appendLog(line) }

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
            // An empty profile list is logged as "未连接".
            val profiles = BtProfiles
                .connectedNames(context.applicationContext, car.address)
                .takeIf { it.isNotEmpty() }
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
        CarLifeHijack.stop()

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
        ScreenDimmer.setSessionActive(false)

        audioSender?.stop()
        audioSender = null
        audioInCallMode = false
        activeCallProfile = null
        rejectedCallProfileKey = null
        // Clearing the secret makes maybeStartAudioNow return early until a new paired session
        // stores one.
        currentSharedSecret = null
        currentAudioHost = null

        currentHiddenSource?.release()
        currentHiddenSource = null

        // Clear touch routing state for the next session.
        TouchRouter.reset()

        // Cancel and close the AirPlay client.
        currentClient?.cancelled = true
        currentClient?.close()
        currentClient = null
        BtSessionGate.sessionActive = false

        // Reset app orientation overrides in the background, logging through appendLog.
        appContext?.let {
            AppOrientationCompat.resetAllAsync(it, SessionControllerAppendLog(this))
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
        if (existing?.isRunning == true) return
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
                    SPECIFIER_JOIN_TIMEOUT_MS,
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

    // Owns the iAP2 sender session, including joining the car's Wi-Fi hotspot.

    /**
     * Cooperative cancellation flag for the connect path. The blocking steps
     * check it between steps and stop early once it is set.
     */
    @Volatile
    var connectCancelled = false

    /**
     * SSIDs already asked about forgetting their saved networks, so each is
     * asked at most once per process.
     */
    private val forgetPromptHandled: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    /**
     * If the system has saved networks for [ssid], asks the user whether to
     * forget them. "Yes" forgets them, "no" or no answer keeps them.
     */
    private fun promptForgetSavedNetworkIfAny(ssid: String) {
        // The SSID is marked as asked before the saved list is read, so a failed read or an empty
        // result also uses up the one prompt for this process.
        if (!forgetPromptHandled.add(ssid)) return  // already asked this process
        val ids = savedNetworkIds(ssid)
        if (ids.isEmpty()) return  // not in saved networks — nothing to forget

        appendLog(
            "WIFI: 系统里已保存热点 \"$ssid\"（netId=${ids.joinToString(",")}）" +
                "——询问用户是否清除（保留也能正常连接）"
        )
        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "已保存该车机热点",
                message = "系统里保存过 \"$ssid\"。保留会让手机在进入范围时自动连接它，" +
                    "若该热点没有互联网，可能导致手机无法使用移动数据。\n\n" +
                    "「清除」只是不再自动连接，不影响本次使用；" +
                    "如果车机热点本身提供网络，选「保留」。",
                positive = "清除保存",
                negative = "保留",
            )
        )
        // Cancellation wins over the answer, so even a "yes" given after cancel forgets nothing.
        if (connectCancelled) return  // connect was cancelled during the prompt
        when (decision) {
            // Each netId is forgotten on its own; a failed forget is only logged and doesn't stop
            // the rest.
            true -> ids.forEach { id ->
                val r = SysShell.exec("cmd wifi forget-network $id", timeoutMs = 5_000L)
                appendLog("WIFI: 已按用户选择清除系统级保存的热点 \"$ssid\"（netId=$id ok=${r.ok}）")
            }
            false -> appendLog(
                "WIFI: 用户选择保留系统保存的 \"$ssid\"——继续以应用专属网络连接"
            )
            null -> appendLog(
                "WIFI: 无人应答是否清除保存的网络——按保留处理（不改用户配置）"
            )
        }
    }

    /**
     * System-saved network ids matching [ssid], read from `cmd wifi list-networks`;
     * empty if the list can't be read.
     */
    private fun savedNetworkIds(ssid: String): List<Int> {
        val r = SysShell.exec("cmd wifi list-networks", timeoutMs = 5_000L)
        // A failed read returns an empty list, which the caller treats as "nothing saved" and
        // skips the prompt.
        if (!r.ok) {
            appendLog("WIFI: 无法读取系统已保存网络（exit=${r.exitCode}）——跳过检查")
            return emptyList()
        }
        return WifiSavedNetworks.idsOf(r.output, ssid)
    }

    /**
     * WLAN is off: asks whether to open WLAN settings and, if so, waits up to
     * 120 s for the user to turn Wi-Fi on.
     *
     * True once Wi-Fi is on; false on refusal, no answer, timeout or cancel.
     */
    private fun waitForWifiEnabled(): Boolean {
        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "WiFi 未开启",
                message = "连接车机热点需要打开手机 WLAN。是否打开 WLAN 设置？",
                positive = "打开 WLAN 设置",
                negative = "取消",
            )
        )
        // The answer is ignored once connect is cancelled, so WLAN settings are not opened.
        if (connectCancelled) return false
        return when (decision) {
            true -> {
                openWlanSettings()
                uiHintSink?.invoke("请在 WLAN 设置中打开 WiFi 开关")
                var waitedMs = 0
                // Polls every 2 s for at most 120_000 / 2_000 = 60 rounds. If Wi-Fi is already on
                // here, the loop never runs and no waiting hint is shown.
                while (shellWifiDisabled() && waitedMs < WLAN_WAIT_TIMEOUT_MS && !connectCancelled) {
                    if (waitedMs == 0) {
                        phaseHint = "等待打开 WLAN（最长 120 秒，取消连接可中止）"
                        appendLog("WIFI: 等待用户打开 WLAN（最长 120 秒，取消连接可中止）")
                    }
                    Thread.sleep(2_000)
                    waitedMs += 2_000
                }
                when {
                    // Cancel is checked first, so a cancelled wait reports cancellation even while
                    // Wi-Fi is still off.
                    connectCancelled -> { phaseHint = "已取消连接"; false }
                    shellWifiDisabled() -> {
                        phaseHint = "WiFi 未开启——无法连接车机热点"
                        appendLog("WIFI: 等待超时 WiFi 仍未开启——自动加入中止，请打开 WLAN 后重新连接")
                        false
                    }
                    else -> true
                }
            }
            false -> {
                phaseHint = "已取消——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 用户取消——自动加入中止（WiFi 未开启）")
                false
            }
            null -> {
                // No answer: abort without enabling Wi-Fi
                phaseHint = "WiFi 未开启——连接车机热点需要开启 WLAN"
                appendLog("WIFI: 弹窗无人应答——自动加入中止（WiFi 未开启）")
                false
            }
        }
    }

    /**
     * The specifier join failed: asks whether to retry it or to connect
     * manually in WLAN settings.
     */
    private fun promptSpecifierFailed(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        // Cancellation is checked on both sides of the dialog, so a cancel while it is open still
        // stops the retry.
        if (connectCancelled) return
        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "未能加入车机热点",
                message = "系统没有允许加入 \"${wifi.ssid}\"" +
                    "（可能点了拒绝，或热点不在范围内）。\n\n" +
                    "「重试」会再次弹出系统确认框。也可以到 WLAN 设置手动连接" +
                    "——手动连接会把热点保存为系统网络，可能影响移动数据。",
                positive = "重试",
                negative = "打开 WLAN 设置",
            )
        )
        if (connectCancelled) return
        when (decision) {
            true -> {
                // On retry, Unsupported falls back to the shell join, and Joined needs nothing
                // more here.
                when (val r = joinCarWifiSpecifier(wifi, shellReady)) {
                    is WifiCarPlayConnector.JoinResult.Joined -> Unit
                    WifiCarPlayConnector.JoinResult.Unsupported ->
                        legacyJoinCarWifi(wifi, shellReady)
                    WifiCarPlayConnector.JoinResult.Unavailable -> {
                        phaseHint = "未能加入车机热点——请到 WLAN 设置手动连接"
                        appendLog("WIFI: 重试仍未加入 \"${wifi.ssid}\"——请到系统 WLAN 手动连接")
                    }
                }
            }
            false -> manualJoinCarWifi(wifi)
            null -> {
                // No answer: abort
                phaseHint = "未能加入车机热点——请重新连接"
                appendLog("WIFI: 弹窗无人应答——自动加入中止")
            }
        }
    }

    /**
     * Manual join: copies the hotspot passphrase, opens WLAN settings and
     * waits up to 120 s for the phone to connect to the car hotspot, then
     * binds it.
     */
    private fun manualJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration) {
        copyHotspotPsk(wifi.passphrase)
        openWlanSettings()
        phaseHint = "请在 WLAN 设置中连接 ${wifi.ssid}…"
        appendLog("WIFI: 用户选择手动连接——等待 WLAN 连上 \"${wifi.ssid}\"（最长 120 秒）；注意：手动连接会把该热点保存为系统网络，若它没有互联网可能影响移动数据")
        // The deadline uses uptime. Each round sleeps before it checks, so the first SSID check
        // comes after 5 s, and the last sleep can run up to 5 s past the deadline.
        val deadline = SystemClock.uptimeMillis() + WLAN_WAIT_TIMEOUT_MS
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return
            Thread.sleep(5_000)
            val nowSsid = shellWifiStatus().second
            if (nowSsid == wifi.ssid) {
                bindCarWifiAndRegister(wifi.ssid)
                return
            }
        }
        phaseHint = "尚未连接 ${wifi.ssid}——自动加入已中止"
        appendLog("WIFI: 手动连接等待超时——自动加入中止")
    }

    /**
     * Fallback join through the `cmd wifi` shell, used when the network
     * specifier isn't supported. The passphrase is passed on the shell
     * command line.
     */
    private fun legacyJoinCarWifi(wifi: Iap2SenderSession.WifiConfiguration, shellReady: Boolean) {
        // Without a ready shell there is no way to join automatically, so only the hint is given.
        if (!shellReady) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(
                ">>> 手机不在车机热点 \"${wifi.ssid}\" 且无法自动加入" +
                    "（需要手动在系统 WLAN 里连一次）——请到 " +
                    "系统设置>WLAN 手动加入（密码可点「去连接」复制）"
            )
            return
        }
        val current = shellWifiStatus()
        // Already on the car hotspot: bind directly.
        if (current.second == wifi.ssid) {
            appendLog("WIFI: 手机已在车机热点 \"${current.second}\"——直接绑定")
            bindCarWifiAndRegister(wifi.ssid)
            return
        }
        if (connectCancelled) return

        val decision = askWifiJoinChoice(
            DialogSpec(
                title = "连接车机热点",
                message = "将自动加入 \"${wifi.ssid}\" 热点。该热点无互联网，系统可能自动切回原 WiFi。\n\n" +
                    "出现断连时，请到 WLAN 设置中主动连接 \"${wifi.ssid}\"（手动连接不会被切回）。",
                positive = "继续自动加入",
                negative = "打开 WLAN 设置",
            )
        )
        if (connectCancelled) return
        // Only an explicit "continue" (true) goes on to the automatic join. False switches to the
        // manual join, and null aborts.
        if (decision == false) {
            manualJoinCarWifi(wifi)
            return
        }
        if (decision == null) {
            phaseHint = "未能加入车机热点——请重新连接"
            appendLog("WIFI: 弹窗无人应答——自动加入中止")
            return
        }
        phaseHint = "正在自动加入车机热点 ${wifi.ssid}…"
        appendLog(
            ">>> 手机当前 WiFi: ${current.second ?: "未连接"}（非车机热点）" +
                "——已自动切换到 \"${wifi.ssid}\""
        )
        if (connectCancelled) return

        // Open networks pass `open` instead of a WPA2 passphrase.
        val psk = if (wifi.passphrase.isEmpty()) "open" else "wpa2 ${shellQuote(wifi.passphrase)}"
        val r = SysShell.exec(
            "cmd wifi connect-network ${shellQuote(wifi.ssid)} $psk",
            timeoutMs = 10_000L,
        )
        if (!r.ok) {
            phaseHint = "自动加入热点失败——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(
                "WIFI: connect-network 失败（${r.output.take(80).ifEmpty { "exit=${r.exitCode}" }}）" +
                    "——请到 系统设置>WLAN 手动加入（密码可点「去连接」复制）"
            )
            return
        }
        phaseHint = "正在加入车机热点 ${wifi.ssid}…若被切回原 WiFi，请在 WLAN 中手动连接"
        appendLog("WIFI: connect-network 已发起（自动保存网络，等待切换…）")

        // Poll for the switch; an unknown current SSID is bound as well.
        repeat(20) {
            if (connectCancelled) {
                appendLog("WIFI: 自动加入已取消（用户断开）")
                return
            }
            val now = shellWifiStatus()
            when {
                now.second == null -> {
                    bindCarWifiAndRegister(wifi.ssid)
                    return
                }
                now.second == wifi.ssid -> {
                    appendLog("WIFI: 已切到车机热点 ${now.second}")
                    bindCarWifiAndRegister(wifi.ssid)
                    return
                }
            }
            Thread.sleep(800)
        }
        phaseHint = "未能在热点驻留——请到 WLAN 设置手动连接 ${wifi.ssid}"
        uiHintSink?.invoke("未能在热点驻留——请到 WLAN 设置中主动连接 ${wifi.ssid}")
        appendLog(
            ">>> WiFi 自动加入超时（可能被系统切回原 WiFi）" +
                "——请到 系统设置>WLAN 手动连接 \"${wifi.ssid}\"（手动连接不会被自动切回）"
        )
    }

    /** 后台空端点等待的世代号：每次进入等待递增，旧的等待据此退出。 */
    private val pendingWatchGeneration: AtomicInteger = AtomicInteger(0)

    /**
     * 把当前 WiFi 绑定到车机热点（最多等 15s），绑定成功后重新注册 ctrl 广播。
     * 返回是否已绑定。
     */
    private fun bindCarWifiAndRegister(carSsid: String): Boolean {
        var bound = false
        synchronized(wifiBindLock) {
            // 已绑到该车机热点且网络仍在就不重绑。
            if (boundCarSsid == carSsid && wifiConnector?.currentNetwork != null) {
                bound = true
            } else {
                val latch = CountDownLatch(1)
                // If there is no connector, the callback never runs, so the loop waits out the
                // full 15 s unless the attempt is cancelled.
                wifiConnector?.bindCurrentWifi { ok -> bound = ok; latch.countDown() }
                val deadline = SystemClock.uptimeMillis() + 15000L
                while (!connectCancelled && !bound && SystemClock.uptimeMillis() < deadline) {
                    // Waiting in 200 ms slices means a cancel is noticed within about 200 ms.
                    if (latch.await(200, TimeUnit.MILLISECONDS)) break
                }
                // The SSID is recorded only on success, so a failed attempt tries binding again on
                // the next call.
                if (bound) boundCarSsid = carSsid
            }
        }
        // Checked outside the lock. This part only updates the hint, the log and the advertiser.
        if (bound && !connectCancelled) {
            phaseHint = "已加入车机热点"
            // 绑定后重新 ensure 一次 CTRL 广播，车机才能发现手机并发来 ctrl 邀请。
            ctrlAdvertiser?.ensureForNetwork(carSsid, true, wifiConnector?.currentNetwork)
            appendLog(">>> WiFi 已绑定车机热点，ctrl 广播已重新注册，等待车机 ctrl 邀请（随后才回 0x4301）")
        } else if (!connectCancelled) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 $carSsid"
            appendLog(">>> 等待 15s 仍未绑定到 \"$carSsid\"——请在 系统设置>WLAN 手动加入该热点后重新连接")
        }
        return bound
    }

    /** 在主线程弹窗询问用户，最多等 90 秒；没有弹窗接收方或超时返回 null。 */
    private fun askWifiJoinChoice(spec: DialogSpec): Boolean? {
        var result: Boolean? = null
        val latch = CountDownLatch(1)
        // Must be called off the main thread. The dialog is posted to the main looper while this
        // thread blocks on the latch.
        Handler(Looper.getMainLooper()).post {
            val s = dialogSink
            if (s == null) { latch.countDown(); return@post }
            s.invoke(spec) { ok -> result = ok; latch.countDown() }
        }
        // The return value of await is ignored. On timeout, result is still null, and an answer
        // that arrives later is never read.
        latch.await(JOIN_DIALOG_TIMEOUT_S, TimeUnit.SECONDS)
        return result
    }

    /** 打开系统 WLAN 设置页，让用户手动加入热点。 */
    private fun openWlanSettings() {
        val ctx = appContext ?: return
        Handler(Looper.getMainLooper()).post {
            runCatching {
                ctx.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /** 把热点密码复制到剪贴板并提示用户。 */
    private fun copyHotspotPsk(psk: String) {
        val ctx = appContext ?: return
        Handler(Looper.getMainLooper()).post {
            runCatching {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("carplay-wifi", psk))
                uiHintSink?.invoke("热点密码已复制（${psk.length} 位）——粘贴到密码框即可")
            }
        }
    }

    /** 通过 shell 读取 WiFi 状态：(是否开启, 当前连接的 SSID)。 */
    private fun shellWifiStatus(): Pair<Boolean, String?> {
        val r = SysShell.exec("cmd wifi status", 5_000L)
        // A failed shell read counts as "Wi-Fi on, SSID unknown". The watcher then neither reports
        // Wi-Fi as off nor offers a network.
        if (!r.ok) return true to null   // 读不到时按已开启、未知 SSID 处理
        val opened = !r.output.contains("Wifi is disabled")
        // ".*" is greedy and stops at the line end, so it captures up to the last quote on that
        // line. For example, connected to "Car" gives Car.
        val ssid = Regex("""connected to "(.*)"""").find(r.output)?.groupValues?.get(1)
        return opened to ssid
    }

    private fun shellWifiDisabled(): Boolean = !shellWifiStatus().first

    /** 用单引号包住参数供 shell 使用，内部的单引号做转义。 */
    private fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    private fun detachActiveBtSessions() {
        bluetoothServer?.detachCurrentSession()
        bluetoothClient?.detachCurrentSession()
    }

    /**
     * 后台等待车机下发 0x4301，预算 5 分钟（从首次进入等待算起）。
     * 期间若手机已连上某个网络，询问用户是否把它当车机热点直接重走连接；
     * 预算用完仍未收到则放弃本轮并断开保活的蓝牙会话。
     */
    private fun watchForPendingStartSession(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String) {
        // Each entry bumps the generation. Older watchers see the mismatch after their next sleep
        // and exit.
        val generation = pendingWatchGeneration.incrementAndGet()
        Bg.run("pending-start-session-watch") {
            // Once a watcher has given up, later calls return at once while this flag stays set.
            if (pendingWaitGaveUp) return@run
            phaseHint = "已连上车机，正在等它下发热点信息（最多 5 分钟）· 请保持 Wi-Fi 开启"
            appendLog(">>> [$source] 进入保活等待：车机声明会发 0x4301 但窗口内未到。蓝牙链路保持（最多 5 分钟，从点「启动连接」算起），期间请保持手机 Wi-Fi 开启；车机多数要看到手机进入它自己的网络后才会下发凭据")
            // The budget start is kept across re-entries, so the 5 minutes run from the first
            // entry. For example, re-entering after 2 minutes leaves 3 minutes.
            if (pendingWaitBudgetStartedAt == 0L) {
                pendingWaitBudgetStartedAt = SystemClock.uptimeMillis()
            }
            val budgetStartedAt = pendingWaitBudgetStartedAt
            val deadline = PENDING_START_SESSION_WAIT_MS + budgetStartedAt
            var ticks = 0
            var lastAskedSsid: String? = null
            while (!connectCancelled && SystemClock.uptimeMillis() < deadline) {
                // The sleep comes first, so the first check happens about 5 s after entry. A
                // cancel can take up to 5 s to be seen.
                Thread.sleep(5_000L)
                ticks++
                if (connectCancelled) return@run
                if (pendingWatchGeneration.get() != generation) return@run
                if (sessionStarting.get()) return@run
                val (wifiOn, connectedSsid) = shellWifiStatus()
                // 每 6 轮（约 30 秒）打印一次进度
                if (ticks % 6 == 0) {
                    val waitedSec = (SystemClock.uptimeMillis() - budgetStartedAt) / 1000
                    val wifiDesc = if (!wifiOn) {
                        "已关闭（请打开——车机看不到手机就不会下发凭据）"
                    } else if (!connectedSsid.isNullOrEmpty()) {
                        "\"$connectedSsid\""
                    } else {
                        "已开但未连接任何网络"
                    }
                    appendLog(">>> [$source] 仍在等 0x4301（已等 ${waitedSec}s · 上限 5 分钟）· Wi-Fi=$wifiDesc")
                }
                // An SSID is offered only while Wi-Fi is on.
                val candidate = if (wifiOn) connectedSsid else null
                // 同一个网络只问一次
                if (!candidate.isNullOrEmpty() && candidate != lastAskedSsid) {
                    // This can block for up to 90 s, so a single tick can run past the deadline.
                    val choice = askWifiJoinChoice(
                        DialogSpec(
                            "检测到已连接 $candidate",
                            "车机尚未经蓝牙下发连接信息（0x4301）。是否把当前网络 \"$candidate\" 当车机热点，直接尝试 mDNS/网关连接？（点「继续等待」则保持蓝牙保活等车机下发）",
                            "按车机热点继续",
                            "继续等待",
                        )
                    )
                    if (choice == true && !connectCancelled && !sessionStarting.get()) {
                        appendLog(">>> [$source] 用户确认当前网络 \"$candidate\" 为车机热点——以合成端点重走连接")
                        // Returns without setting the give-up flag, because the new connection
                        // attempt takes over.
                        onCarPlayEndpoint(endpoint.copy(candidate), "$source/手动入网")
                        return@run
                    }
                    // A decline or a timed-out dialog (null) also records the SSID, so it is not
                    // asked about again. A different SSID will be asked about.
                    lastAskedSsid = candidate
                }
            }
            // The watcher gives up only if it is still the newest one, nothing was cancelled and
            // no session is starting.
            if (!connectCancelled && !sessionStarting.get() && pendingWatchGeneration.get() == generation) {
                pendingWaitGaveUp = true
                phaseHint = "车机未下发热点信息（0x4301），本轮已停止重试"
                appendLog(">>> [$source] 空端点等待 5 分钟超时——车机始终未下发 0x4301（0x4300 各种报文体都试过了，见上方「0x4300 报文体形态」与「⚠ 零反馈」两行）。先拆掉保活链路停止空转；确认车机开了无线 CarPlay 后再点「启动连接」，并把日志发出来")
                detachActiveBtSessions()
                SessionTrace.sessionEnd("等待 0x4301 超时（车机未下发热点信息），本轮放弃")
            }
        }
    }

    /**
     * 等待车机 ctrl 邀请。收到邀请或已发现 _airplay._tcp 时返回 true；
     * 超时、取消或被中断返回 false。2s 仍未收到邀请时强制重新公告一次。
     */
    private fun awaitCtrlInvite(carSsid: String, timeoutMs: Long): Boolean {
        val advertiser = ctrlAdvertiser
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        var lastLog = SystemClock.uptimeMillis()
        var boostedAt: Long = 0L
        val tickStart = SystemClock.uptimeMillis()
        while (SystemClock.uptimeMillis() < deadline) {
            if (connectCancelled) return false
            val inviteCount = advertiser?.inviteCount ?: 0
            if (inviteCount > 0) {
                val cost = SystemClock.uptimeMillis() - tickStart
                appendLog("CTRL: ✓ 收到车机邀请（${cost}ms，第 $inviteCount 次）——立即连接 AirPlay")
                return true
            }
            // Polled with a zero timeout on every 50 ms pass, alongside the invite count.
            if (endpointBrowser?.awaitEndpoint(0L) != null) {
                appendLog("CTRL: 已发现 _airplay._tcp（未收到邀请，旧机型行为）——直接连接 AirPlay")
                return true
            }
            val now = SystemClock.uptimeMillis()
            // The forced re-announce fires once, at most, when at least 2 s have passed. A
            // boostedAt of 0 means it has not happened yet.
            if (boostedAt == 0L && now - tickStart >= 2_000L) {
                appendLog("CTRL: 2s 未收到邀请——强制重新公告一次（catplay 同款 force_announce）")
                ctrlAdvertiser?.ensureForNetwork(carSsid, true, wifiConnector?.currentNetwork)
                boostedAt = now
            }
            // Progress is logged roughly every 1.2 s.
            if (now - lastLog > 1_200L) {
                appendLog("CTRL: 等待车机 ctrl 邀请…（已等 ${now - tickStart}ms）")
                lastLog = now
            }
            // An interrupt ends the wait as not invited.
            try { Thread.sleep(50) } catch (ie: InterruptedException) { return false }
        }
        appendLog("CTRL: ${timeoutMs}ms 未收到邀请——按超时继续连接（可能车机走旧发现路径）")
        return false
    }

    // Session-wide controller: starts the audio channel, rebuilds or switches the
    // audio stream between media and call profiles, reads the current audio call
    // state, and schedules a rebuild after a call ends.

    /**
     * Returns true only when one profile negotiated and its sender started; every other outcome
     * leaves audioSender null and keeps video unaffected.
     */
    fun startAudioChannel(context: Context, client: AirPlayClient, sharedSecret: ByteArray?, host: String?): Boolean {
        // 音频通道任一环节失败都只记日志并返回 false，不影响视频投屏。
        try {
            // 明文（未配对）会话没有共享密钥，跳过音频通道。
            val secret = sharedSecret
            if (secret == null) {
                appendLog("AUDIO: 明文会话（未配对）无共享密钥——跳过音频通道")
                return false
            }
            if (host == null) {
                appendLog("AUDIO: 无接收端可用地址，跳过音频通道")
                return false
            }
            val receiver = client.receiverIdentity()
            val tuning = AudioTuning.RAW_SPF
            var mem = AudioProfileMemory.load(context.applicationContext, receiver)
            if (mem.disabled) {
                AudioProfileMemory.clearAll(context.applicationContext)
                mem = AudioProfileMemory.load(context.applicationContext, receiver)
                appendLog("AUDIO: 本车机（${receiver}）有「全部档位拆链」的旧记忆，已自动清除并重试")
            }
            val candidates = client.audioCandidates(audioPreferCompat)
            val order = AudioProfileMemory.order(candidates, mem)
            if (order.isEmpty()) {
                appendLog("AUDIO: 没有可用音频档位（候选=${candidates.map { it.label }}）——仅推视频")
                return false
            }
            appendLog("AUDIO: 音频档位候选=${order.map { it.label }}" +
                    "（本车机记忆：${AudioProfileMemory.describe(mem)}；封装=${tuning.detail}）")
            // 按顺序逐档协商；协商失败的档记入本车机记忆后试下一档，全部失败则仅推视频。
            var chosen: AudioProfile? = null
            var info: AirPlayClient.AudioStreamInfo? = null
            for (p in order) {
                val s = client.runAudioStream(secret, p, tuning)
                if (s != null) { chosen = p; info = s; break }
                // The rejection is recorded against the whole candidate key set of this attempt,
                // with markExhausted always false here.
                AudioProfileMemory.recordRejected(
                    context.applicationContext, receiver, p.key,
                    order.map { it.key }.toSet(), markExhausted = false
                )
                appendLog("AUDIO: 档位 ${p.label} 协商失败——本会话继续试下一档")
            }
            if (chosen == null || info == null) {
                appendLog("AUDIO: 全部候选档位协商失败（共 ${order.size} 档）——本次仅推视频")
                return false
            }

            activeAudioProfile = chosen
            activeAudioReceiverKey = receiver
            // uptimeMillis is monotonic and stops during deep sleep; 0 marks "no active stream" on
            // every failure path.
            activeAudioStartedAt = SystemClock.uptimeMillis()

            val sender = AudioSender(
                host, info.dataPort, info.streamKey,
                { msg -> appendLog(msg) },
                context.applicationContext,
                sampleRate = info.sampleRate,
                codec = chosen.codec,
                streamType = chosen.streamType,
                prependAdtsHeader = tuning.adts,
                controlPort = info.controlPort
            )
            // Published before startPassthrough, then withdrawn together with the chosen profile
            // if it fails to start.
            audioSender = sender
            if (!sender.startPassthrough()) {
                // 音频端口不通：视频投屏照常继续，只是无声。
                audioSender = null
                activeAudioProfile = null
                activeAudioStartedAt = 0L
                return false
            }
            startCallWatcher()
            return true
        } catch (e: Exception) {
            // 只记日志，不影响视频投屏。
            appendLog("AUDIO: 通道启动异常 - ${e.message}")
            audioSender = null
            activeAudioProfile = null
            activeAudioStartedAt = 0L
            return false
        }
    }

    /**
     * 用本次连接选定的同一音频档重新协商并新建音频流，替换仍在运行的旧流。
     * 协商失败时保留旧流继续推。
     */
    @Synchronized
    fun rebuildAudioChannel(reason: String): Boolean {
        // Rebuild needs the full session state; any missing piece returns false without logging.
        val client = currentClient ?: return false
        val secret = currentSharedSecret ?: return false
        val receiver = currentAudioHost ?: return false
        // 重建沿用本次连接选定的同一档位。
        val chosen = activeAudioProfile ?: return false
        val ctx = appContext?.applicationContext ?: return false
        val sender = audioSender ?: return false
        // 仅当原 sender 还在运行时才重建。
        if (!sender.isRunning) return false

        appendLog("AUDIO: $reason → 重建音频流（接收端音频输出在通话期间被释放，需新建流才会重开）")

        val tuning = AudioTuning.RAW_SPF
        val info = try {
            client.runAudioStream(secret, chosen, tuning)
        } catch (e: Exception) {
            appendLog("AUDIO: 重建协商异常 - ${e.message}")
            null
        }
        if (info == null) {
            // 重建失败：保持原 sender 继续推。
            appendLog("AUDIO: 重建协商失败——保持原音频流继续推（不降级成无声）")
            return false
        }

        // 换端口只能停掉旧 sender 后新建一个。
        sender.stop()
        // Cleared before constructing the replacement, so if the constructor throws, no stopped
        // sender stays registered.
        audioSender = null

        val newSender = AudioSender(
            receiver, info.dataPort, info.streamKey,
            { msg -> appendLog(msg) },
            ctx,
            sampleRate = info.sampleRate,
            codec = chosen.codec,
            streamType = chosen.streamType,
            prependAdtsHeader = tuning.adts,
            controlPort = info.controlPort
        )
        audioSender = newSender
        if (!newSender.startPassthrough()) {
            // 端口不通：视频不受影响，只是没声音。
            audioSender = null
            // activeAudioProfile is kept, so a later successful start can reuse the same media
            // profile.
            activeAudioStartedAt = 0L
            appendLog("AUDIO: 音频流重建后启动失败——本次仅推视频（重连可恢复）")
            return false
        }
        activeAudioStartedAt = SystemClock.uptimeMillis()
        // 旧 sender 已停，重启通话监听。
        startCallWatcher()
        client.record()
        appendLog("AUDIO: 音频流重建完成（新 dataPort=${info.dataPort} controlPort=${info.controlPort}）——" +
            "若仍无声，说明卡在车机音源选择而非本机")

        return true
    }

    /**
     * 根据 AudioManager 模式返回通话状态：0 空闲，1 响铃，3 通话中。
     */
    private fun callStateOf(): Int {
        val ctx = appContext?.applicationContext ?: return 0
        // A missing context or audio service reads as idle instead of failing.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return 0
        // MODE_IN_COMMUNICATION counts as in-call, just like MODE_IN_CALL; every other mode maps
        // to idle.
        return when (am.mode) {
            AudioManager.MODE_RINGTONE -> 1
            AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION -> 3
            else -> 0
        }
    }

    /**
     * 通话 ⇄ 媒体 音频档切换：不动视频流，新建一条对应档位的音频流并停掉旧流。
     * 协商或启动失败时保持原音频流，返回 false。
     */
    @Synchronized
    private fun switchAudioScene(toCall: Boolean, reason: String): Boolean {
        // Already in the requested mode: report success without renegotiating.
        if (audioInCallMode == toCall) return true
        val client = currentClient ?: return false
        val secret = currentSharedSecret ?: return false
        val receiver = currentAudioHost ?: return false
        val ctx = appContext?.applicationContext ?: return false
        val sender = audioSender ?: return false
        if (!sender.isRunning) return false

        val profile: AudioProfile? = if (toCall) {
            val call = client.callCandidates()
            if (call.isEmpty()) {
                appendLog("AUDIO: $reason → 车机未声明通话音频档（telephony），保持媒体流（通话声音仍在本机）")
                return false
            }
            // 跳过上次协商失败的通话档；全部都是它时退回首档。
            val p = call.firstOrNull { it.key != rejectedCallProfileKey } ?: call.first()
            val mics = client.microphoneCandidates()
            appendLog("AUDIO: 麦克风上行能力=${if (mics.isEmpty()) "车机 telephony 档未声明 PCM 输入位（无上行流可建）" else mics.joinToString(" ") { it.label }}；本次下行用 ${p.label}")
            p
        } else {
            // 回媒体切回本次连接建流的媒体档。
            activeAudioProfile
        }
        if (profile == null) {
            appendLog("AUDIO: $reason → 没有可用的${if (toCall) "通话" else "媒体"}档，保持当前流")
            return false
        }

        appendLog("AUDIO: $reason → 音频流切换 ${if (toCall) "媒体→通话" else "通话→媒体"}（${profile.label}）")
        val tuning = AudioTuning.RAW_SPF
        val info = try {
            client.runAudioStream(secret, profile, tuning)
        } catch (e: Exception) {
            appendLog("AUDIO: 切换协商异常 - ${e.message}")
            null
        }
        if (info == null) {
            // 协商失败的通话档记下，下次切通话时跳过。
            if (toCall) rejectedCallProfileKey = profile.key
            appendLog("AUDIO: 切到 ${profile.label} 失败——保持原音频流继续推（不降级成无声）")
            return false
        }

        // The old sender is stopped only after negotiation succeeded, so a failed negotiation
        // above leaves it running.
        sender.stop()
        audioSender = null
        val newSender = AudioSender(
            receiver, info.dataPort, info.streamKey,
            { msg -> appendLog(msg) },
            ctx,
            sampleRate = info.sampleRate,
            codec = profile.codec,
            streamType = profile.streamType,
            prependAdtsHeader = tuning.adts,
            controlPort = info.controlPort
        )
        audioSender = newSender
        if (!newSender.startPassthrough()) {
            audioSender = null
            appendLog("AUDIO: 切换后音频流启动失败——本段仅推视频（重连可恢复）")
            return false
        }
        // The mode flips only after the new sender has started; on start failure it keeps its
        // previous value while audioSender is null, so later switches and rebuilds return false at
        // the null check.
        audioInCallMode = toCall
        // activeCallProfile is non-null only while in call mode.
        activeCallProfile = if (toCall) profile else null
        // 回媒体成功后清除通话档的失败记录。
        if (!toCall) rejectedCallProfileKey = null
        client.record()
        appendLog("AUDIO: 音频流已切到 ${profile.label}（dataPort=${info.dataPort} controlPort=${info.controlPort}）——音源不变，只换了接收端输出通路")
        // 进通话后推送一次通话状态，失败不影响切换结果。
        if (toCall) {
            runCatching { client.pushCallState() }
        }
        return true
    }

    private fun scheduleAudioRebuild() {
        val thread = Thread {
            try {
                // The 2500 ms wait runs before any renegotiation; interrupting the thread during
                // the sleep cancels the rebuild without logging.
                Thread.sleep(AUDIO_REBUILD_DELAY_MS)
            } catch (e: InterruptedException) {
                return@Thread
            }
            // runCatching keeps an exception thrown from the rebuild, such as one from the
            // AudioSender constructor, from escaping this thread's body; failures are only logged.
            runCatching { rebuildAudioChannel("通话结束 2 秒后") }
                .onFailure { appendLog("AUDIO: 重建异常 - ${it.message}") }
        }
        // Daemon, so a pending rebuild never keeps the process alive on its own.
        thread.isDaemon = true
        thread.name = "audio-rebuild"
        thread.start()
    }

    // The call-audio watcher thread, teardown attribution for audio profiles, candidate profile keys,
    // and the resolution and merging of the CarPlay endpoint.

    // 通话监听线程
    private var callWatcher: Thread? = null

    // 音频协议档位记录：车机标识、当前会话实际起流的档位、起流时刻、通话档位。
    @Volatile private var activeAudioReceiverKey: String = ""
    @Volatile private var activeAudioProfile: AudioProfile? = null
    @Volatile private var activeAudioStartedAt: Long = 0L

    private fun startCallWatcher() {
        // Only one watcher thread runs at a time. A live thread is reused rather than started a
        // second time.
        if (callWatcher?.isAlive == true) return
        val audioManager = appContext?.applicationContext
            ?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        val thread = Thread {
            var lastMode = audioManager.mode
            // The candidate state starts from the current mode. If that already differs from the
            // audio scene, two matching samples are enough to switch.
            var candInContact = isCallMode(lastMode)
            // 每秒采样一次音频模式；与当前音频档不一致且连续 2 次判定相同才切档，
            // 判定与当前档一致时计数清零重来。
            while (true) {
                // The counters reset on every pass of the outer loop, so each break below starts
                // counting from zero again.
                var nullCount = 0
                var candCount = 0
                while (true) {
                    try {
                        Thread.sleep(1000L)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                    val sender = audioSender
                    if (sender == null) {
                        // 连续 3 次采样仍无 audioSender 才退出
                        if (++nullCount >= 3) return@Thread
                        continue
                    }
                    // A stopped sender ends the watcher. It is not restarted from here.
                    if (!sender.isRunning) return@Thread
                    val mode = audioManager.mode
                    if (mode != lastMode) {
                        appendLog("AUDIO: 音频模式 ${audioModeName(lastMode)} → ${audioModeName(mode)}")
                        lastMode = mode
                    }
                    val inContact = isCallMode(mode)
                    // The sampled mode agrees with the current scene, so the loop breaks and the
                    // counters are discarded.
                    if (inContact == audioInCallMode) break
                    // The sample where the candidate changes is not counted. After a flip to
                    // IN_CALL, the switch happens on the third sample (about 3s).
                    if (inContact != candInContact) {
                        nullCount = 0
                        candCount = 0
                        candInContact = inContact
                        continue
                    }
                    if (++candCount >= 2) {
                        if (inContact) {
                            appendLog("AUDIO: 进入通话（${audioModeName(mode)}）→ 换到通话音频档")
                            val ok = runCatching { switchAudioScene(true, "进入通话") }
                                .onFailure { appendLog("AUDIO: 切换通话档异常 - ${it.message}") }
                                .getOrDefault(false)
                            if (!ok) appendLog("AUDIO: 通话档未切上——车机侧通话通路不会打开，通话声音仍在本机")
                            break
                        }
                        appendLog("AUDIO: 通话结束——重新核对车机音量并补同步包（车机常停在静音位）")
                        currentClient?.refreshVolume("通话结束")
                        sender.resyncAnchor("通话结束")
                        // A rebuild is scheduled when the scene was not in call mode or switching
                        // back failed. Only a successful switch back skips the rebuild.
                        if (audioInCallMode) {
                            val success = runCatching { switchAudioScene(false, "通话结束") }
                                .onFailure { appendLog("AUDIO: 切回媒体档异常 - ${it.message}") }
                                .getOrDefault(false)
                            if (success) {
                                // 已回媒体档：补投通话状态
                                runCatching { currentClient?.pushCallState() }
                                break
                            }
                        }
                        scheduleAudioRebuild()
                        break
                    }
                    // A non-null sample clears the null streak, so only consecutive misses count
                    // toward the exit.
                    nullCount = 0
                }
            }
        }.apply {
            isDaemon = true; name = "audio-call-watch"
        }
        thread.start()
        callWatcher = thread
    }

    private fun audioModeName(mode: Int): String = when (mode) {
        AudioManager.MODE_NORMAL -> "NORMAL"
        AudioManager.MODE_RINGTONE -> "RINGTONE"
        AudioManager.MODE_IN_CALL -> "IN_CALL"
        AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
        else -> "mode=$mode"
    }

    // 会话被拆时归因到当前媒体档：通话档在线期间不归因；
    // 存活满 20s 记为可用档位，否则记入不兼容名单。
    private fun attributeAudioTeardown() {
        val profile = activeAudioProfile ?: return
        val startedAt = activeAudioStartedAt
        val key = activeAudioReceiverKey
        if (audioInCallMode) {
            appendLog("AUDIO: 通话档在线期间会话被拆——不归因到媒体档 ${profile.label}" +
                (activeCallProfile?.let { "（通话档 ${it.label}）" } ?: ""))
            // The media profile is cleared without recording, so a later teardown cannot blame it
            // either.
            activeAudioProfile = null
            activeAudioStartedAt = 0L
            return
        }
        // A liveMs of -1 marks an unknown start time. The check below returns before anything is
        // recorded.
        val liveMs = if (startedAt > 0L) SystemClock.uptimeMillis() - startedAt else -1L
        activeAudioProfile = null
        activeAudioStartedAt = 0L
        if (startedAt == 0L || key.isBlank()) return
        val context = appContext?.applicationContext
        // For example, 25s of uptime is recorded as working, while 19.9s counts as rejected.
        if (liveMs >= AUDIO_PROFILE_PROBE_MS) {
            AudioProfileMemory.recordWorking(context, key, profile.key)
            appendLog("AUDIO: 档位 ${profile.label} 存活 ${liveMs / 1000}s——记为本车机可用档位")
            return
        }
        // The candidate set is passed along so the memory can mark the entry disabled once every
        // candidate has been rejected.
        AudioProfileMemory.recordRejected(
            context, key, profile.key, audioCandidateKeys(key)
        )
        val entry = AudioProfileMemory.load(context, key)
        appendLog("AUDIO: ⚠ 档位 ${profile.label} 起流 ${liveMs / 1000}s 后整条会话被车机拆掉——判定为本车机不兼容档位（已记入名单）。" +
            if (entry.disabled) "全部档位均不兼容：下次连接将自动只推视频（车机侧无声音）。"
            else "下次点「启动连接」会自动换用下一档；也可直接选「开启声音（兼容档）」。")
        uiHintSink?.invoke(
            if (entry.disabled) "本车机音频不兼容，下次连接将自动只推视频"
            else "该音频档位导致断开，已记录；重连会自动换档"
        )
    }

    /**
     * Returns an empty set when there is no client or the candidate lookup throws.
     */
    private fun audioCandidateKeys(receiverKey: String): Set<String> {
        return runCatching {
            val client = currentClient ?: return@runCatching emptySet()
            // 两种偏好下的候选档位都计入
            (client.audioCandidates(audioPreferCompat).map { it.key } +
                client.audioCandidates(!audioPreferCompat).map { it.key }).toSet()
        }.getOrDefault(emptySet())
    }

    private fun resolveEndpointHost(
        endpoint: Iap2SenderSession.CarPlayEndpoint,
        source: String
    ): Iap2SenderSession.CarPlayEndpoint {
        // The first look is non-blocking. The port is taken from mDNS only if the endpoint lacks
        // one.
        val browserEndpoint = endpointBrowser?.awaitEndpoint(0L)
        val merged = browserEndpoint?.let {
            mergeBrowserEndpoint(endpoint, it, source, endpoint.airPlayPort <= 0)
        } ?: endpoint
        if (EndpointHosts.hasUsable(merged.ipAddresses) && merged.airPlayPort > 0) return merged
        phaseHint = "mDNS 解析车机地址…"
        appendLog(">>> [$source] 0x4301 端点不完整（port=${merged.airPlayPort} ips=${merged.ipAddresses}），取 mDNS 车机 _airplay._tcp…")
        // A blocking wait of up to 3s happens only when the addresses or the port are still
        // unusable.
        val resolved = endpointBrowser?.awaitEndpoint(ENDPOINT_RESOLVE_WAIT_MS)?.let {
            mergeBrowserEndpoint(merged, it, source, needPort = merged.airPlayPort <= 0)
        }
        if (resolved != null) return resolved
        // mDNS 未命中兜底：CarPlay 热点里网关即车机，使用网关地址与 7000 端口。
        val gateway = wifiConnector?.gatewayAddress()
        if (gateway != null && EndpointHosts.candidates(listOf(gateway)).isNotEmpty()) {
            appendLog(">>> [$source] mDNS 未发现，兜底使用网关地址 $gateway:7000（车机热点网关=车机）")
            // An existing port is kept. The gateway is put first so it is tried before any older
            // addresses.
            return merged.copy(airPlayPort = if (merged.airPlayPort > 0) merged.airPlayPort else 7000,
                ipAddresses = listOf(gateway) + merged.ipAddresses)
        }
        appendLog(">>> [$source] mDNS 未发现车机 AirPlay 服务（车机可能尚未启动无线会话）")
        return merged
    }

    private fun mergeBrowserEndpoint(
        endpoint: Iap2SenderSession.CarPlayEndpoint,
        info: NsdServiceInfo,
        source: String,
        needPort: Boolean
    ): Iap2SenderSession.CarPlayEndpoint {
        val host = info.host?.hostAddress
        var merged = endpoint
        if (host != null && EndpointHosts.candidates(listOf(host)).isNotEmpty()) {
            // Addresses are compared with their scope stripped, so "fe80::1%wlan0" and "fe80::1"
            // count as the same host and no duplicate is added.
            if (merged.ipAddresses.none { EndpointHosts.stripScope(it) == EndpointHosts.stripScope(host) }) {
                merged = merged.copy(ipAddresses = listOf(host) + merged.ipAddresses)
                appendLog(">>> [$source] mDNS 解析到车机地址 $host:${info.port}")
            }
        }
        if (needPort && info.port > 0) merged = merged.copy(airPlayPort = info.port)
        // TXT records only fill fields that are still null. They never overwrite values that came
        // from the endpoint.
        if (merged.publicKey == null) txtValue(info, "pk")?.let { merged = merged.copy(publicKey = it) }
        if (merged.deviceIdentifier == null) txtValue(info, "deviceid")?.let { merged = merged.copy(deviceIdentifier = it) }
        if (merged.sourceVersion == null) txtValue(info, "srcvers")?.let { merged = merged.copy(sourceVersion = it) }
        if (merged.advertisedFeatures == null) {
            AirPlayFeatures.parse(txtValue(info, "features"))?.let {
                merged = merged.copy(advertisedFeatures = it)
            }
        }
        return merged
    }

    private const val SETUP_RETRY_WINDOW_MS = 30_000L

    /**
     * 处理晚到的 0x4301 端点：已取消或正在推流时忽略；会话起步中时热更新配对客户端的端点，
     * 或在配对客户端尚未创建时暂存；蓝牙链路仍在运行时按新端点重走一轮连接，否则忽略。
     */
    private fun onLateEndpoint(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String) {
        if (connectCancelled) {
            appendLog(">>> [$source] 0x4301 晚到（已取消连接）——忽略")
            return
        }
        if (videoSender?.isRunning() == true) {
            appendLog(">>> [$source] 0x4301 晚到（推流中）——忽略冗余端点")
            return
        }
        val client = currentClient
        when {
            // This branch is checked before the Bluetooth branch, so an endpoint that arrives
            // while a session is starting never triggers a second connection round. It only
            // hot-updates the pairing client.
            sessionStarting.get() && client?.pairingInProgress == true -> {
                val updated = preferEndpoint(endpoint, client.currentEndpoint)
                val applied = client.updateEndpoint(updated, "0x4301 晚到")
                appendLog(
                    if (applied)
                        ">>> [$source] 0x4301 晚到（配对进行中）——端点已热更新，下一轮重试用新地址"
                    else
                        ">>> [$source] 0x4301 晚到（配对进行中）——端点无变化，忽略",
                )
            }
            sessionStarting.get() -> {
                // Only the latest endpoint is kept. A later arrival overwrites an earlier one
                // until drainPendingEndpoint consumes it.
                pendingEndpointUpdate = endpoint
                appendLog(
                    ">>> [$source] 0x4301 晚到（交接尚未创建配对客户端）——暂存，" +
                        "配对起步时采用",
                )
            }
            bluetoothClient?.isRunning == true || bluetoothServer?.isRunning == true -> {
                appendLog(">>> [$source] 0x4301 晚到（上一轮已结束）——按新端点重走一轮连接")
                onCarPlayEndpoint(endpoint, "$source/0x4301 晚到")
            }
            else -> appendLog(">>> [$source] 0x4301 晚到（蓝牙链路已退役）——忽略")
        }
    }

    /**
     * 把交接窗口里暂存的 0x4301 端点并入配对客户端，并清空暂存。
     */
    private fun drainPendingEndpoint(client: AirPlayClient) {
        val pending = pendingEndpointUpdate ?: return
        // Cleared before applying, so each parked endpoint is merged at most once, even if
        // updateEndpoint reports no change.
        pendingEndpointUpdate = null
        if (client.updateEndpoint(preferEndpoint(pending, client.currentEndpoint),
                "交接期间晚到 0x4301")) {
            appendLog("AIRPLAY: 交界窗口的 0x4301 端点已并入配对客户端")
        }
    }

    /**
     * 用 endpointBrowser 当前已有的 mDNS 结果（不等待）补齐端点的地址、端口、公钥、
     * deviceid、srcvers 与 features。仅在端点确有变化时返回新的端点，否则返回 null。
     */
    private fun enrichEndpointFromBrowser(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String): Iap2SenderSession.CarPlayEndpoint? {
        // Zero timeout: only results the browser already holds are used. With no browser or no
        // result, nothing is enriched.
        val info = endpointBrowser?.awaitEndpoint(0L) ?: return null
        var enriched = endpoint
        info.host?.hostAddress?.takeIf {
            // The mDNS host is used only if EndpointHosts accepts it as a candidate. Comparison
            // ignores the scope suffix, so "fe80::1%wlan0" matches "fe80::1".
            EndpointHosts.candidates(listOf(it)).isNotEmpty()
        }?.let { host ->
            if (enriched.ipAddresses.none { EndpointHosts.stripScope(it) == EndpointHosts.stripScope(host) }) {
                // The mDNS address goes to the front of the list and is the one logged below.
                enriched = enriched.copy(ipAddresses = listOf(host) + enriched.ipAddresses)
            }
        }
        if (enriched.airPlayPort <= 0 && info.port > 0) {
            enriched = enriched.copy(airPlayPort = info.port)
        }
        if (enriched.publicKey == null) {
            txtValue(info, "pk")?.let { enriched = enriched.copy(publicKey = it) }
        }
        if (enriched.deviceIdentifier == null) {
            txtValue(info, "deviceid")?.let {
                enriched = enriched.copy(deviceIdentifier = it)
            }
        }
        if (enriched.sourceVersion == null) {
            txtValue(info, "srcvers")?.let {
                enriched = enriched.copy(sourceVersion = it)
            }
        }
        if (enriched.advertisedFeatures == null) {
            AirPlayFeatures.parse(txtValue(info, "features"))?.let {
                enriched = enriched.copy(advertisedFeatures = it)
            }
        }
        // Relies on value equality of the copies. Null tells the caller nothing changed, so no
        // update is pushed.
        if (enriched == endpoint) return null
        appendLog(
            ">>> [$source] 配对期间 mDNS 刷新端点 → " +
                "${enriched.ipAddresses.firstOrNull()}:${enriched.airPlayPort}",
        )
        return enriched
    }

    /** NsdServiceInfo TXT 字段的 UTF-8 值，去掉末尾的 NUL 字符；为空时返回 null。 */
    private fun txtValue(info: NsdServiceInfo, key: String): String? =
        info.attributes[key]?.let { raw ->
            String(raw, Charsets.UTF_8).trimEnd('\u0000').takeIf { it.isNotEmpty() }
        }

    /** 以晚到端点为准：端口与缺失字段由 fallback 补齐，地址两者合并去重。 */
    private fun preferEndpoint(
        late: Iap2SenderSession.CarPlayEndpoint,
        fallback: Iap2SenderSession.CarPlayEndpoint,
    ): Iap2SenderSession.CarPlayEndpoint =
        late.copy(
            airPlayPort = if (late.airPlayPort > 0) late.airPlayPort else fallback.airPlayPort,
            ipAddresses = (late.ipAddresses + fallback.ipAddresses).distinct(),
            publicKey = late.publicKey ?: fallback.publicKey,
            deviceIdentifier = late.deviceIdentifier ?: fallback.deviceIdentifier,
            sourceVersion = late.sourceVersion ?: fallback.sourceVersion,
            advertisedFeatures = late.advertisedFeatures ?: fallback.advertisedFeatures,
        )

    /**
     * 跑初次 SETUP。明文会话（[plainSession]）首次失败时，在重试窗口内每 2s 重连并重试；
     * 重连成功但 SETUP 仍失败时，只有 [noPairing] 为真才继续重试。
     */
    private fun runInitialSetup(
        client: AirPlayClient,
        plainSession: Boolean,
        noPairing: Boolean,
    ): AirPlayClient.SetupInfo? {
        val first = client.runSetup()
        // Non-plain sessions get exactly one SETUP attempt.
        if (first != null || !plainSession) return first

        val deadline = SystemClock.uptimeMillis() + SETUP_RETRY_WINDOW_MS
        // attempt counts total SETUP tries, so the first retry logs failure 1 and a success there
        // reports attempt 2.
        var attempt = 1
        while (SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            attempt += 1
            appendLog("AIRPLAY: 明文 SETUP 第 ${attempt - 1} 次未通过——2s 后重连重试（车机 AirPlay 端口可能尚未开放）")
            // An interrupt ends the retry loop with no result.
            try { Thread.sleep(2000) } catch (e: InterruptedException) { return null }
            if (connectCancelled) return null
            client.close()
            // A failed reconnect skips SETUP for this round; the deadline and cancel flag are
            // checked again before the next 2 s sleep.
            if (!client.reconnect(2000)) continue
            val info = client.runSetup()
            if (info != null) {
                appendLog("AIRPLAY: ✓ 明文 SETUP 在第 $attempt 次尝试成功")
                return info
            }
            // When pairing is allowed, a SETUP failure after a good reconnect stops retrying at
            // once.
            if (!noPairing) return null
        }
        return null
    }

    /**
     * 在后台等待首帧视频：在 FIRST_FRAME 阶段预算内开始推流则标记推流，
     * 超时仍未收到视频帧则记录提示。
     */
    private fun startFirstFrameGate() {
        Bg.run("first-frame-gate") {
            val budgetMs = ConnectStage.FIRST_FRAME.budgetMs
            val deadline = SystemClock.uptimeMillis() + budgetMs
            // Polls every 250 ms; a 10 000 ms budget gives about 40 checks.
            while (SystemClock.uptimeMillis() < deadline) {
                if (CarLifeHijack.isStreaming()) {
                    connectBudget.markStreaming()
                    return@run
                }
                // 连接已取消或视频发送器已撤下时不再等待
                if (connectCancelled || videoSender == null) return@run
                sleepQuietly(250)
            }
            // Integer division truncates, so 7 500 ms is shown as 7s.
            val sec = budgetMs / 1000
            appendLog(
                "STAGE: ⚠ ${ConnectStage.FIRST_FRAME.label}超时（${sec}s 内没收到任何视频帧）" +
                    "——画面来自本机 CarLife+：确认它处于「无线连接」且引擎在推流（7240）；" +
                    "会话本身已建立，不需要重连车机",
            )
        }
    }

    /** Single-flight guard: at most one endpoint-driven connect is in flight. */
    val sessionStarting = AtomicBoolean(false)

    /** Last endpoint that carried hotspot info. */
    @Volatile
    private var lastGoodEndpoint: Iap2SenderSession.CarPlayEndpoint? = null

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
            features = endpoint.advertisedFeatures,
            srcvers = endpoint.sourceVersion,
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
                        awaitCtrlInvite(endpoint.ssid, CTRL_INVITE_WAIT_MS)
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
                        newAirPlayClient(resolved, context, source, endpoint)

                    // Any previous session is retired before the new client is created and the BT
                    // session is marked active.
                    retireSession()
                    BtSessionGate.sessionActive = true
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
                        val retryKeys = client.retryWithPairing(PAIRING_UPGRADE_WINDOW_MS)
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
                        handleCarCommand(event, client, setupInfo, context)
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

                    // Density of the hidden display that feeds the encoder; stays 0 while CarLife
                    // supplies the frames.
                    var hiddenDpi = 0
                    if (activeHost != null) {
                        // Without a context the scale stays at 100%.
                        val scalePercent = appContext?.let { DisplayPrefs.scalePercent(it) } ?: DisplayPrefs.SCALE_DEFAULT
                        val factor = scalePercent / 100.0f
                        // Scaled, floored to at least 320 wide and 180 high, then rounded down to
                        // even. For example, 1366 at 90% gives 1229.4, then 1229, then 1228.
                        val requestedWidth = (setupInfo.displayWidth * factor).toInt().coerceAtLeast(320) / 2 * 2
                        val requestedHeight = (setupInfo.displayHeight * factor).toInt().coerceAtLeast(180) / 2 * 2
                        val profile = appContext?.let { ConnectionProfilePrefs.get(it) } ?: ConnectionProfile.AUTO
                        // The frame rate comes from the connection profile, a local preference of
                        // 60 and the car's maxFps. It is logged only when it ends up other than
                        // 60.
                        val targetFps = DisplayTuning.targetFps(profile, DisplayPrefs.FPS, setupInfo.maxFps)
                        activeScalePercent = scalePercent
                        activeTargetFps = targetFps
                        VirtualLauncher.setStreamFps(targetFps)
                        if (targetFps != DisplayPrefs.FPS) {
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
                        val dpi = (minOf(requestedWidth, requestedHeight) * 420.0f / 540.0f).toInt().coerceIn(120, 1680)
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
                            hiddenDpi = dpi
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
                                BtSessionGate.sessionActive = false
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
                        } else if (hiddenDpi > 0) {
                            // Without CarLife the encoder's input surface hosts the hidden display.
                            val started = sender.start { surface ->
                                val source = HiddenDisplaySource(context) { line -> appendLog(line) }
                                currentHiddenSource = source
                                if (!source.attach(surface, activeStreamWidth, activeStreamHeight, hiddenDpi)) {
                                    appendLog("MODE: 隐形屏未能挂到编码器——本轮无画面")
                                }
                            }
                            if (started) {
                                appendLog("MODE: 隐形屏编码（车机画面 = 本机隐形屏 ${activeStreamWidth}×${activeStreamHeight} @${hiddenDpi}dpi）")
                                connectBudget.markStreaming()
                                ScreenDimmer.setSessionActive(true)
                            } else {
                                appendLog("MODE: 编码器启动失败，本轮无画面")
                            }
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
                        if (hiddenDpi == 0 && !CarLifeHijack.isStreaming()) {
                            appendLog("MODE: 尚未收到 CarLife 画面——先在 CarLife+ 里进入「无线连接」，画面会自动接上（无需重连车机）")
                        }
                        if (hiddenDpi == 0) startFirstFrameGate()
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
                        BtSessionGate.sessionActive = false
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
                        connector.bindCurrentWifiBlocking(SUGGESTION_JOIN_WAIT_MS) { connectCancelled }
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

    // This part of the object covers the
    // factory that builds the AirPlay client and wires its callbacks, the handler for
    // commands arriving from the car, the manual Wi-Fi wait loop, and the DialogSpec data class.

    // current：交给客户端的端点；endpoint：重试时重新公告 ctrl 所用热点 SSID 的来源
    private fun newAirPlayClient(
        current: Iap2SenderSession.CarPlayEndpoint,
        context: Context,
        source: String,
        endpoint: Iap2SenderSession.CarPlayEndpoint,
    ): AirPlayClient {
        // Passes the application context so the client does not retain the caller's context.
        val client = AirPlayClient(current, SessionControllerAppendLog(this), context.applicationContext,
            { ep -> enrichEndpointFromBrowser(ep, source) },
            // 每次重试：重新公告 ctrl，并记录车机邀请次数与 mDNS 发现结果
            { attempt: Int ->
                ctrlAdvertiser?.let { it.ensureForNetwork(endpoint.ssid, true, wifiConnector?.currentNetwork) }
                val invites = ctrlAdvertiser?.inviteCount ?: 0
                val found = endpointBrowser?.awaitEndpoint(0)?.let { "${it.host?.hostAddress}:${it.port}" } ?: "未发现"
                appendLog("AIRPLAY: 重试 #$attempt —— 已重新公告 ctrl；车机邀请=$invites 次，mDNS _airplay._tcp=$found")
            })
        client.onMediaKey = { keyCode -> dispatchMediaKey(keyCode); appendLog("EVENT: 车机媒体键（iAP2 0x6802）→ keyCode=$keyCode 已注入") }
        client.nowPlayingSource = { buildNowPlaying() }
        client.callStateSource = { callStateOf() }
        return client
    }

    // 处理车机发来的命令：HID 报告、iAP 消息、关键帧请求、changeModes，其余只记录
    private fun handleCarCommand(
        command: Map<String, Any?>,
        client: AirPlayClient,
        setup: AirPlayClient.SetupInfo,
        context: Context,
    ) {
        when (command["type"]) {
            "hidSendReport" -> {
                val id = command["uuid"]?.toString()
                val data = command["hidReport"] as? ByteArray
                // SetupInfo is read on every command, so the latest descriptors apply.
                val desc = id?.let { setup.hidDescriptors[it] }
                val ccMap = desc?.let { ConsumerKeys.parseDescriptor(it) }
                // First byte read as unsigned 0..255. An empty or missing report gives null.
                val report = data?.takeIf { it.isNotEmpty() }?.get(0)?.toInt()?.and(0xFF)
                val usage = when {
                    // When a descriptor exists, only its mapping decides; the single-byte rule is
                    // not applied.
                    desc != null -> report?.let { ccMap?.usageFor(it) }                 // 有 descriptor：按其 Usage 映射首字节
                    // A zero byte is excluded, so a one-byte zero report falls through to touch
                    // parsing.
                    data?.size == 1 && report != null && report != 0 -> report   // 无 descriptor：单字节报告即 usage
                    else -> null
                }
                val format = desc?.let { TouchReports.formatFromDescriptor(it) }
                val touches = if (usage == null && data != null)
                    TouchReports.parse(data, format) else null
                when {
                    usage != null -> {
                        val android = ConsumerKeys.keyCodeFor(usage)
                        if (android != 0) {
                            dispatchMediaKey(android)
                            appendLog("EVENT: 车机媒体键 ${ConsumerKeys.nameOf(usage)}" +
                                String.format("（uuid=$id usage=0x%02x → keyCode=$android）", usage))
                        } else appendLog("EVENT: 车机媒体键 ${ConsumerKeys.nameOf(usage)}" +
                            String.format("（uuid=$id usage=0x%02x）无对应 Android 键，忽略", usage))
                    }
                    // Reached only when no usage was mapped. A report whose descriptor parsed as
                    // Consumer Control is counted here and never reaches TouchRouter, even though
                    // a touch parse was attempted.
                    ccMap != null && data != null -> consumerReleaseCount++   // Consumer Control 的释放报告：只计数，不刷屏
                    touches != null -> {
                        // touchLogCount is 0 only before the first touch packet, so the format
                        // line is logged once.
                        if (touchLogCount == 0) appendLog("EVENT: 触摸格式 ${when (format) {
                            TouchReports.Format.MULTI_SLOT -> "多槽（最多 2 指）"
                            TouchReports.Format.SINGLE_ABSOLUTE -> "单指绝对坐标（车机只报一个触点）"
                            null -> "未知（按报文长度 ${data?.size} B 回退）"
                        }}")
                        // 含 0 号触点抬起的包总是记录；前 31 包全记，其后每 50 包抽样一次
                        val primary0 = touches.any { it.slot == 0 && !it.down }
                        // Slot-0 lift packets are always logged. Otherwise counts 0 through 30 are
                        // logged, and after that only multiples of 50 (50, 100, …). The counter
                        // advances on every packet, logged or not.
                        if (!primary0 && touchLogCount > 30 && touchLogCount % 50 != 0) {
                            touchLogCount++
                        } else {
                        appendLog("EVENT: 触摸 " + touches.joinToString { "#${it.slot}(${it.xPixels},${it.yPixels})${if (it.down) "↓" else "↑"}" })
                        touchLogCount++
                        }
                        for (touch in touches) TouchRouter.onContact(context.applicationContext, touch)
                    }
                    // Only when there is no usage, no consumer map, and the touch parse returned
                    // null.
                    data != null -> appendLog("EVENT: 其他 HID 报告 uuid=$id bytes=${data.size} hex=${data.joinToString(" ") { "%02x".format(it) }}")
                }
            }
            "iAPSendMessage" -> {
                // 车机发来的 iAP 数据交给 AirPlayClient 处理
                val params = command["params"] as? Map<*, *>
                val data = params?.get("data") as? ByteArray
                if (data == null) appendLog("EVENT: iAPSendMessage 无 data（params=$params）")
                else { iapEventMessageCount++; client.onIapEventBytes(data) }
            }
            "forceKeyFrame" -> {
                // 车机要求立即出一帧 I 帧
                appendLog("EVENT: 车机请求关键帧（forceKeyFrame）→ " +
                    if (videoSender?.requestKeyFrame() == true) "已强制编码 I 帧" else "编码器未就绪，等周期 I 帧")
            }
            "changeModes" -> {
                // 回 modesChanged 接管资源
                appendLog("EVENT: 车机请求 changeModes → 回 modesChanged 接管资源")
                client.assertModes()
            }
            else -> appendLog("EVENT: 命令 type=${command["type"]} " +
                command.filterKeys { it != "type" }.entries.joinToString(" ") { (k, v) ->
                    "$k=" + (if (v is ByteArray) v.joinToString("") { b -> "%02x".format(b) } else "$v".take(240))
                }.take(600))
        }
    }

    /**
     * Modes 1, 2 and 3 are call modes; any other value, including 0, is not.
     */
    private fun isCallMode(mode: Int) =
        mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE

    /** 手动模式：最多等 45 秒让用户在系统 WLAN 中加入车机热点，SSID 匹配后绑定并注册；超时或取消时回调 false。 */
    private fun waitForManualWifiThenContinue(wifi: Iap2SenderSession.WifiConfiguration, onBound: (Boolean) -> Unit) {
        // uptimeMillis is monotonic, so wall-clock changes cannot stretch or cut the 45 s wait.
        val deadline = SystemClock.uptimeMillis() + CAR_WIFI_BIND_WAIT_MS
        var lastHint = SystemClock.uptimeMillis()
        while (SystemClock.uptimeMillis() < deadline && !connectCancelled) {
            val (_, ssid) = shellWifiStatus()
            if (ssid == wifi.ssid) {
                onBound(bindCarWifiAndRegister(wifi.ssid)); return
            }
            // lastHint starts at now, so the first hint and settings launch come after about 6 s
            // of 1 s polls, then roughly every 6 s.
            if (SystemClock.uptimeMillis() - lastHint > 5_000L) {
                lastHint = SystemClock.uptimeMillis()
                phaseHint = "等待手机加入车机热点 ${wifi.ssid}…"
                appendLog("WIFI: 等待用户在系统 WLAN 中加入车机热点（当前 ${ssid ?: "未连接"}）…")
                openWlanSettings()
            }
            Thread.sleep(1_000)
        }
        // Cancellation suppresses the user hints but not the false callback.
        if (!connectCancelled) {
            phaseHint = "手机不在车机热点——请到 WLAN 设置加入 ${wifi.ssid}"
            appendLog(">>> 等待车机热点超时——请到 设置>WLAN 加入 \"${wifi.ssid}\" 后重新连接")
            uiHintSink?.invoke("未连上车机热点 \"${wifi.ssid}\"——请到 WLAN 设置中主动连接")
        }
        // Reached on both timeout and cancel, so onBound runs exactly once on every path.
        onBound(false)   // 超时或已取消：通知未绑定
    }

    data class DialogSpec(val title: String, val message: String, val positive: String, val negative: String)
}
