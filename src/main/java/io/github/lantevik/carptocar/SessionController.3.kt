package io.github.lantevik.carptocar

import android.content.Context
import io.github.lantevik.carptocar.bt.Iap2BluetoothClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.bt.TargetDevicePrefs
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.EndpointHosts
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.net.WifiP2pCarPlayConnector
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.video.VideoSender
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

object SessionController {

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var sessionWanted = false

    private val sessionStarting = AtomicBoolean(false)

    @Volatile
    private var bluetoothServer: Iap2BluetoothServer? = null
    private var bluetoothClient: Iap2BluetoothClient? = null
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    @Volatile
    private var connectCancelled = false

    @Volatile
    private var boundCarSsid: String? = null
    @Volatile
    private var phaseHint: String? = null

    private var wifiConnector: WifiCarPlayConnector? = null
    private var p2pConnector: WifiP2pCarPlayConnector? = null

    private var endpointBrowser: CarPlayServiceBrowser? = null
    @Volatile
    private var videoSender: VideoSender? = null

    // 解冻后自动重建会话的退避序（ms）
    private val recoveryBackoffMillis = longArrayOf(3_000L, 6_000L, 12_000L, 24_000L)

    private val freezeRecovery = AtomicBoolean(false)

    @Volatile private var lastGoodEndpoint: Iap2SenderSession.CarPlayEndpoint? = null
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
        val carLifeAlive = probeLocalPort(7240)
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
            while (waited < 8_000L) {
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
        if (bluetoothClient?.isRunning() == true && bluetoothServer?.isRunning() == true) return
        runCatching { bluetoothClient?.start() }
        runCatching { bluetoothServer?.start() }
        appendLog("PROC: 蓝牙链路已重新拉起（等车机重新下发 0x4301）")
    }

    // 本地 127.0.0.1 端口是否在监听
    private fun probeLocalPort(port: Int): Boolean {
        return try {
            // 800 ms connect timeout. Refused, timed-out or any other failed connect counts as not
            // listening, and use closes the socket either way.
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 800) }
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
            Socket().use { it.connect(InetSocketAddress(host, port), 800) }
            true
        } catch (_: Exception) { false }
    }

    private fun sleepQuietly(ms: Long) {
        // Restores the interrupt flag so callers can still see it. The sleep just ends early.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    @Volatile
    var lastWifiPsk: String? = null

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
                SessionController::onUnknownMessageId
            )
            bluetoothClient = Iap2BluetoothClient(
                context,
                { line -> appendLog(line) },
                { ep -> onCarPlayEndpoint(ep, "主动连车机") },
                onWifiCreds,
                { ep -> onLateEndpoint(ep, "主动连车机") },
                resolvePrefs,
                nowPlayingSnapshot,
                SessionController::onUnknownMessageId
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
        val bt = bluetoothServer?.isRunning() == true
        // A missing advertiser maps to -1, so ctrl is true only for a positive port.
        val ctrl = (ctrlAdvertiser?.port ?: -1) > 0
        return "wifi=" + wifi + " bt=" + bt + " ctrl=" + ctrl
    }

    fun isSessionRunning(): Boolean =
        videoSender?.isRunning() == true ||
            bluetoothServer?.isRunning() == true ||
            bluetoothClient?.isRunning() == true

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
}
