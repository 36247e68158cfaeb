package io.github.lantevik.carptocar

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import io.github.lantevik.carptocar.bt.Iap2BluetoothClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.SessionTrace
import io.github.lantevik.carptocar.util.SysShell
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object SessionController {

    @Volatile private var appContext: Context? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    private var wifiConnector: WifiCarPlayConnector? = null
    @Volatile private var connectCancelled: Boolean = false
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null

    private var bluetoothClient: Iap2BluetoothClient? = null
    @Volatile private var phaseHint: String? = null
    /** 当前已绑定的车机热点 SSID。 */
    @Volatile private var boundCarSsid: String? = null
    private val wifiBindLock = Any()
    /** 空端点等待预算的起点（uptimeMillis），为 0 表示尚未开始计时。 */
    @Volatile private var pendingWaitBudgetStartedAt: Long = 0L
    /** 空端点等待是否已超时放弃。 */
    @Volatile private var pendingWaitGaveUp: Boolean = false
    @Volatile private var bluetoothServer: Iap2BluetoothServer? = null

    @Volatile
    private var dialogSink: ((DialogSpec, (Boolean) -> Unit) -> Unit)? = null
    @Volatile
    private var uiHintSink: ((String) -> Unit)? = null

    private val sessionStarting = AtomicBoolean(false)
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
            if (boundCarSsid == carSsid && wifiConnector?.getCurrentNetwork() != null) {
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
            ctrlAdvertiser?.ensureForNetwork(carSsid, true, wifiConnector?.getCurrentNetwork())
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
        latch.await(90, TimeUnit.SECONDS)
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
            val deadline = 300_000L + budgetStartedAt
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
            val inviteCount = advertiser?.getInviteCount() ?: 0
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
                ctrlAdvertiser?.ensureForNetwork(carSsid, true, wifiConnector?.getCurrentNetwork())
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
}
