package io.github.lantevik.carptocar

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.audio.AudioProfile
import io.github.lantevik.carptocar.audio.AudioSender
import io.github.lantevik.carptocar.bt.Iap2BluetoothClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.capture.HiddenDisplaySource
import io.github.lantevik.carptocar.carlife.CarLifeHijack
import io.github.lantevik.carptocar.carlife.CarLifeMediaInfo
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat
import io.github.lantevik.carptocar.media.MediaSessionsState
import io.github.lantevik.carptocar.media.NotificationAccess
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.net.WifiP2pCarPlayConnector
import io.github.lantevik.carptocar.util.ConnectBudget
import io.github.lantevik.carptocar.util.DebugFileLog
import io.github.lantevik.carptocar.util.SessionTrace
import io.github.lantevik.carptocar.util.SysShell
import io.github.lantevik.carptocar.video.VideoSender
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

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
    private const val PROBE_TIMEOUT_MILLIS = 800L
    private const val RECOVERY_SETTLE_MILLIS = 8000L
    private const val SPECIFIER_JOIN_TIMEOUT_MS = 15000L
    private const val SUGGESTION_JOIN_WAIT_MS = 8000L
    private const val WIFI_BIND_WAIT_S = 15L
    private const val WLAN_WAIT_TIMEOUT_MS = 120000L

    @Volatile private var activeAudioProfile: AudioProfile? = null

    @Volatile private var activeAudioStartedAt = 0L

    @Volatile private var activeCallProfile: AudioProfile? = null

    @Volatile var activeCarHeight: Int = 0

    @Volatile var activeCarResolutionFromCar: Boolean = false

    @Volatile var activeCarWidth: Int = 0

    @Volatile var activeStreamHeight: Int = 0

    @Volatile var activeStreamWidth: Int = 0

    @Volatile private var appContext: Context? = null

    @Volatile private var audioInCallMode = false

    @Volatile var audioPreferCompat = false

    @Volatile var audioSender: AudioSender? = null

    private var bluetoothClient: Iap2BluetoothClient? = null

    @Volatile private var bluetoothServer: Iap2BluetoothServer? = null

    @Volatile private var boundCarSsid: String? = null
    private var callWatcher: Thread? = null

    @Volatile var connectCancelled = false

    @Volatile private var consumerReleaseCount = 0
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null

    @Volatile var currentAudioHost: String? = null

    @Volatile var currentClient: AirPlayClient? = null

    @Volatile var currentHiddenSource: HiddenDisplaySource? = null

    @Volatile var currentSharedSecret: ByteArray? = null

    @Volatile private var dialogSink: ((DialogSpec, (Boolean) -> Unit) -> Unit)? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null

    @Volatile private var iapEventMessageCount = 0

    @Volatile private var lastGoodEndpoint: Iap2SenderSession.CarPlayEndpoint? = null
    private var lastPushedNowPlayingKey: String? = null

    @Volatile private var lastWifiPsk: String? = null

    @Volatile var logListener: ((String) -> Unit)? = null
    private var mediaWatchdogStarted = false
    private var nowPlayingBridgeInstalled = false
    private var p2pConnector: WifiP2pCarPlayConnector? = null

    @Volatile private var pendingEndpointUpdate: Iap2SenderSession.CarPlayEndpoint? = null

    @Volatile private var pendingWaitBudgetStartedAt = 0L

    @Volatile private var pendingWaitGaveUp = false

    @Volatile var phaseHint: String? = null

    @Volatile private var rejectedCallProfileKey: String? = null

    @Volatile private var sessionWanted = false

    @Volatile private var ssidSink: ((String) -> Unit)? = null

    @Volatile private var touchLogCount = 0

    @Volatile private var uiHintSink: ((String) -> Unit)? = null

    @Volatile var videoSender: VideoSender? = null
    private var wifiConnector: WifiCarPlayConnector? = null
    private val logLock = Any()
    private val logBuilder = StringBuilder()
    private val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Volatile var logEnabled = true
    private val connectBudget = ConnectBudget { line -> appendLog(line) }
    private val forgetPromptHandled: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()
    private val wifiBindLock = Any()

    @Volatile var activeScalePercent = 100

    @Volatile var activeTargetFps = 60

    @Volatile var audioEnabledForSession = true

    @Volatile private var activeAudioReceiverKey = ""
    private val recoveryBackoffMillis = longArrayOf(3000L, 6000L, 12000L, 24000L)
    val sessionStarting = AtomicBoolean(false)
    private val pendingWatchGeneration = AtomicInteger(0)
    private val freezeRecovery = AtomicBoolean(false)

    fun ensure(context: Context) {
        // Only the application context is kept, so no Activity is retained by this object.
        appContext = context.applicationContext
        val app = context.applicationContext
        ensureSessionObjects(app)
        AppOrientationCompat.diagSink = ::appendLog
        SysShell.violationSink = ::appendLog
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
                        NotificationAccess.requestSystemRebind(ctx, ::appendLog)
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
                appBundleId = nowPlaying.pkg,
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
            appBundleId = info.source.takeIf { it.isNotBlank() },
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
        if (videoSender?.isRunning == true) return
        // compareAndSet lets only one caller release the starting state. connectCancelled is set
        // only when a start was in progress.
        if (sessionStarting.compareAndSet(true, false)) {
            connectCancelled = true
            appendLog(">>> \u672c\u8f6e\u84dd\u7259\u94fe\u8def\u65ad\u5f00\u2014\u2014\u91ca\u653e\u300c\u4f1a\u8bdd\u5904\u7406\u4e2d\u300d\uff0c\u7b49\u5f85\u8f66\u673a\u91cd\u8fde\u7aef\u70b9\u63a5\u624b")
            SessionTrace.sessionEnd("\u84dd\u7259\u94fe\u8def\u65ad\u5f00\uff0c\u672a\u8fdb\u5165\u63a8\u6d41")
        }
    }
}
