/*
 * Joins a car head unit's Wi-Fi Direct group as a client and, on success, binds the process to the
 * resulting p2p network. joinGroup blocks the calling thread. It checks the SSID, the manager and
 * the permission, then lazily creates a channel and a broadcast receiver. Next it tries a direct
 * connect to the hinted MAC, and if that fails it runs peer discovery and connects to the selected
 * peer. The receiver and the ActionListener callbacks run on the main looper and fill the shared
 * groupInfo and peers references, which the polling loops read every 200 ms against one uptime
 * deadline, so joinGroup must run off the main thread for those updates to arrive. release tears
 * everything down, and the next join rebuilds it through ensureChannel.
 */
package io.github.lantevik.carptocar.net

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

/**
 * 以 Wi-Fi Direct（P2P）组成员**客户端**身份加入车机的组。
 *
 * 任何一步失败（缺权限、设备不支持 Wi-Fi Direct、找不到对等体、组迟迟建不起来）都**返回 Unavailable**
 * 或 NotApplicable，由调用方回退。
 */
class WifiP2pCarPlayConnector(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    /** [joinGroup] 的结果。 */
    sealed interface Result {
        /** 本方案不适用（非 P2P 组名、本机不支持 Wi-Fi Direct 或缺权限）——调用方继续走普通 STA。 */
        data object NotApplicable : Result
        /** 连上了组 —— [network] 是对应 p2p 接口的网络对象（用来 bindProcessToNetwork）。 */
        data class Joined(val network: Network?) : Result
        /** 试过但没连上（通道建不起来 / 没找到对等体 / 组迟迟未建立）。 */
        data object Unavailable : Result
    }

    /**
     * Null when the platform exposes no Wi-Fi Direct service; joinGroup then returns NotApplicable
     * and release skips the P2P teardown.
     */
    private val manager: WifiP2pManager? =
        context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Volatile because the channel-lost callback on the main looper clears it while the joining
     * thread and the receiver read it; null makes ensureChannel call initialize again.
     */
    @Volatile
    private var channel: WifiP2pManager.Channel? = null

    /** 最新的组状态（由广播刷新）。 */
    private val groupInfo = AtomicReference<WifiP2pInfo?>(null)

    /** 最近一次扫描到的对等体列表。 */
    private val peers = AtomicReference<List<WifiP2pDevice>>(emptyList())

    /**
     * Non-null once registration has been attempted; it stops registerReceiver from registering
     * twice and tells release what to unregister.
     */
    @Volatile
    private var receiver: BroadcastReceiver? = null

    /** 当前是否已作为客户端连入 P2P 组。 */
    val isGroupJoined: Boolean get() = groupInfo.get()?.groupFormed == true

    /**
     * 尝试作为客户端加入 P2P 组。
     *
     * @param ssid 车机下发的 SSID。
     * @param passphrase 组口令。
     * @param bssidHint 车机给的组 MAC（可空）。先作为 Device Address 直接 connect，扫描时也用来匹配对等体。
     * @param channelHint 0x5703 给的信道（0 表示未给），建议的 operating frequency。
     * @param timeoutMillis 整个加入过程的总超时。
     * @param isCancelled 外部取消回调。
     */
    fun joinGroup(
        ssid: String,
        passphrase: String,
        bssidHint: String? = null,
        channelHint: Int = 0,
        timeoutMillis: Long = 45_000L,
        isCancelled: () -> Boolean = { false },
    ): Result {
        // 不是 P2P 组名的走普通 STA 路径，这里不接。
        if (!WifiP2pGroupNames.isP2pGroupName(ssid)) return Result.NotApplicable
        val p2p = manager ?: run {
            log("P2P: 本机没有 WifiP2pManager（不支持 Wi-Fi Direct）")
            return Result.NotApplicable
        }
        if (!hasPermission()) {
            // 缺权限时明确记日志，提示用户去授权。
            log("P2P: 缺少附近设备/位置权限——无法扫描与加入 Wi-Fi Direct 组（请到系统设置授权后重试）")
            return Result.NotApplicable
        }
        // Creating the channel also registers the receiver, so connection and peer broadcasts are
        // already being collected before any connect request.
        val ch = ensureChannel(p2p) ?: run {
            log("P2P: 无法建立 WifiP2pManager 通道——退回站模式")
            return Result.Unavailable
        }
        // One deadline bounds every phase: with the default 45 000 ms, the direct attempt,
        // discovery and the final group wait all draw from the same budget, and the last phase
        // gets only what is left.
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        // Clears state from any earlier join so awaitGroup cannot return a stale group; the
        // receiver stores only formed groups.
        groupInfo.set(null)
        try {
            // 先试车机给的 BSSID 当 Device Address 直接连。
            if (bssidHint != null && isMacAddress(bssidHint)) {
                log("P2P: 用 0x5703 的 BSSID $bssidHint 作为 GO 地址直接连接")
                // The direct attempt gets at most 15 s: starting at uptime 1 000 with a 45 s
                // timeout, directDeadline = min(46 000, 16 000) = 16 000, leaving the rest for
                // scanning.
                val directDeadline = min(deadline, SystemClock.uptimeMillis() + 15_000L)
                if (connect(p2p, ch, ssid, passphrase, bssidHint, channelHint)) {
                    // finish can still return Unavailable here, if this device ended up as group
                    // owner.
                    awaitGroup(directDeadline, isCancelled)?.let { return finish(it) }
                    // On cancellation it returns at once, without withdrawing the pending request
                    // or scanning.
                    if (isCancelled()) return Result.Unavailable
                    // 直连没成组——撤销这次请求。
                    runCatching { p2p.cancelConnect(ch, null) }
                    log("P2P: BSSID 直连未成（组未建立）——撤销请求，改走扫描")
                }
            } else {
                log("P2P: 车机未给 BSSID——先扫描对等体再连接")
            }
            // 扫描对等体，按 SSID 的 Device Name 或 BSSID 匹配。
            val peer = discoverPeer(p2p, ch, ssid, bssidHint, deadline, isCancelled) ?: run {
                log("P2P: 扫描不到与 \"$ssid\" 匹配的对等体——退回站模式")
                return Result.Unavailable
            }
            log("P2P: 选中对等体 ${peer.deviceName}（${peer.deviceAddress}）")
            // True only means the framework accepted the request; group formation is awaited
            // separately.
            if (!connect(p2p, ch, ssid, passphrase, peer.deviceAddress, channelHint)) {
                return Result.Unavailable
            }
            val info = awaitGroup(deadline, isCancelled) ?: run {
                // The message uses the whole-second total timeout, e.g. 45 000 ms prints 45s, not
                // the time actually spent.
                log("P2P: 已发起连接但 ${timeoutMillis / 1000}s 内组未建立——退回站模式")
                return Result.Unavailable
            }
            return finish(info)
        } catch (e: Exception) {
            log("P2P: 加入过程异常（${e.message}）——退回站模式")
            return Result.Unavailable
        }
    }

    /** 断开并清理。 */
    fun release() {
        // runCatching covers unregisterReceiver throwing when the receiver is not registered, so
        // release can run more than once.
        runCatching { receiver?.let { context.unregisterReceiver(it) } }
        receiver = null
        val p2p = manager
        val ch = channel
        if (p2p != null && ch != null) {
            // 清掉组并停止扫描。
            runCatching { p2p.removeGroup(ch, null) }
            // These calls ignore errors, so release can be called repeatedly or after a failed
            // join. Closing the channel frees the one initialize created.
            runCatching { p2p.stopPeerDiscovery(ch, null) }
            runCatching { ch.close() }
        }
        // Clearing these makes isGroupJoined report false and forces the next join to build a new
        // channel and receiver.
        channel = null
        groupInfo.set(null)
        peers.set(emptyList())
    }

    // --- 内部 ---

    private fun ensureChannel(p2p: WifiP2pManager): WifiP2pManager.Channel? {
        channel?.let { return it }
        // The listener runs when the framework reports the channel lost. The receiver stays
        // registered, because registerReceiver returns early while receiver is non-null.
        val ch = p2p.initialize(context, Looper.getMainLooper()) {
            log("P2P: 通道断开——下次连接会重建")
            channel = null
        }
        channel = ch
        // The receiver is only registered once a channel exists, because peer requests in its
        // handler need one.
        if (ch != null) registerReceiver()
        return ch
    }

    private fun registerReceiver() {
        if (receiver != null) return
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        }
        val rx = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                when (intent.action) {
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        // From API 33 the typed getParcelableExtra overload is used; older
                        // releases fall back to the deprecated untyped one.
                        val info: WifiP2pInfo? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, WifiP2pInfo::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO)
                        }
                        // Broadcasts without a formed group are ignored, so the last formed group
                        // stays stored until joinGroup or release clears it.
                        if (info != null && info.groupFormed) groupInfo.set(info)
                    }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        // requestPeers 是异步的，设备列表在回调里拿。
                        try {
                            // This return leaves onReceive, skipping the peer request when the
                            // channel has been lost.
                            val ch = channel ?: return
                            // Each callback replaces the whole list; a null result becomes an
                            // empty list.
                            manager?.requestPeers(ch) { list -> peers.set(list?.deviceList?.toList() ?: emptyList()) }
                        } catch (_: SecurityException) {
                            log("P2P: 缺「附近的设备」权限，拿不到扫描结果（不影响已发起的手动加入）")
                        }
                    }
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        // A missing extra reads as -1 and is logged as disabled.
                        val on = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) ==
                            WifiP2pManager.WIFI_P2P_STATE_ENABLED
                        log("P2P: Wi-Fi Direct ${if (on) "已开启" else "未开启（将无法加入组）"}")
                    }
                }
            }
        }
        // Assigned before registering, so a failed registration is swallowed but still blocks any
        // later attempt.
        receiver = rx
        // 只收系统的 Wi-Fi Direct 广播，不对其他应用导出。
        runCatching { ContextCompat.registerReceiver(context, rx, filter, ContextCompat.RECEIVER_NOT_EXPORTED) }
    }

    /** 向 [deviceAddress] 发起 connect。返回是否成功发出请求。 */
    private fun connect(
        p2p: WifiP2pManager,
        ch: WifiP2pManager.Channel,
        ssid: String,
        passphrase: String,
        deviceAddress: String,
        channelHint: Int,
    ): Boolean {
        // Any builder error, such as an unparsable address or a value the builder rejects, is
        // logged and reported as false.
        val cfg = try {
            val cfgBuilder = WifiP2pConfig.Builder()
                .setDeviceAddress(MacAddress.fromString(deviceAddress))
            // Empty SSID or passphrase values are left unset rather than passed to the builder.
            if (ssid.isNotEmpty()) cfgBuilder.setNetworkName(ssid)
            if (passphrase.isNotEmpty()) cfgBuilder.setPassphrase(passphrase)
            // 持久组；给了可识别的信道时设为建议的 operating frequency。
            cfgBuilder.enablePersistentMode(true)
            // A hint of 6 gives 2437 MHz; a hint of 0 gives null, so no frequency is set.
            channelHintToFrequency(channelHint)?.let { cfgBuilder.setGroupOperatingFrequency(it) }
            cfgBuilder.build()
        } catch (e: Exception) {
            log("P2P: 构造连接参数失败（${e.message}）——退回站模式")
            return false
        }
        // The latch and atomics turn the asynchronous listener into a blocking boolean result.
        val done = CountDownLatch(1)
        val ok = AtomicReference(false)
        // -1 means no callback arrived; reasonText maps it to the 10 s no-reply text.
        val err = AtomicReference(-1)
        try {
            p2p.connect(ch, cfg, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { ok.set(true); done.countDown() }
                override fun onFailure(reason: Int) { err.set(reason); done.countDown() }
            })
        } catch (e: SecurityException) {
            log("P2P: 缺「附近的设备」权限，无法发起 Wi-Fi Direct 加入——退回站模式")
            return false
        }
        // The await result is ignored: after a timeout ok is still false and err still -1, so the
        // request counts as rejected.
        done.await(10, TimeUnit.SECONDS)
        if (!ok.get()) {
            log("P2P: connect 被拒（${reasonText(err.get())}）")
            return false
        }
        return true
    }

    /** 启对等体发现并在 deadline 内找匹配设备。 */
    private fun discoverPeer(
        p2p: WifiP2pManager,
        ch: WifiP2pManager.Channel,
        ssid: String,
        bssidHint: String?,
        deadline: Long,
        isCancelled: () -> Boolean,
    ): WifiP2pDevice? {
        // 期望的 Device Name 由 SSID 推出。
        val wantedDeviceName = WifiP2pGroupNames.deviceNameOf(ssid)
        // Each outer pass restarts discovery, so the scan keeps being refreshed until the overall
        // deadline.
        while (SystemClock.uptimeMillis() < deadline) {
            if (isCancelled()) return null
            // Clearing the list first means each round matches only peer lists delivered after it
            // started.
            peers.set(emptyList())
            try {
                // With no listener, a rejected discovery is not reported here; the round simply
                // polls until it ends.
                p2p.discoverPeers(ch, null)
            } catch (e: SecurityException) {
                log("P2P: 缺「附近的设备」权限，无法扫描对等体——退回站模式")
                return null
            }
            // 单轮扫描轮询至多 8s（等 PEERS_CHANGED 回调填充 peers），外层 while 再循环直到 deadline。
            val roundEnd = min(deadline, SystemClock.uptimeMillis() + 8_000L)
            while (SystemClock.uptimeMillis() < roundEnd) {
                if (isCancelled()) return null
                val snapshot = peers.get()
                if (snapshot.isNotEmpty()) {
                    // The first snapshot that yields a match ends the search; otherwise polling
                    // continues every 200 ms.
                    selectPeer(snapshot, wantedDeviceName, bssidHint)?.let { return it }
                }
                Thread.sleep(200)
            }
        }
        return null
    }

    /**
     * 在已扫描到的对等体里挑选。优先级：BSSID 相等 → Device Name 等于期望名
     * → Device Name 包含关系 → 扫描结果仅一台对等体。
     */
    private fun selectPeer(
        list: List<WifiP2pDevice>,
        wantedDeviceName: String?,
        bssidHint: String?,
    ): WifiP2pDevice? {
        // Case-insensitive, so the same MAC written in upper or lower case still matches.
        if (bssidHint != null) {
            list.firstOrNull { it.deviceAddress.equals(bssidHint, ignoreCase = true) }?.let { return it }
        }
        if (wantedDeviceName != null) {
            list.firstOrNull { it.deviceName.equals(wantedDeviceName, ignoreCase = true) }
                ?.let { return it }
            // Containment is checked both ways: a wanted name XY matches a device named XY-2 and
            // the reverse. Empty device names are skipped because an empty string is contained in
            // every name.
            list.firstOrNull {
                it.deviceName.isNotEmpty() &&
                    (it.deviceName.contains(wantedDeviceName, ignoreCase = true) ||
                        wantedDeviceName.contains(it.deviceName, ignoreCase = true))
            }?.let { return it }
        }
        // 兜底：只有一台对等体时才取它。
        return list.singleOrNull()
    }

    /**
     * Returns immediately if the receiver already stored a formed group; otherwise it polls every
     * 200 ms and returns null on cancellation or at the deadline.
     */
    private fun awaitGroup(deadline: Long, isCancelled: () -> Boolean): WifiP2pInfo? {
        while (SystemClock.uptimeMillis() < deadline) {
            if (isCancelled()) return null
            groupInfo.get()?.takeIf { it.groupFormed }?.let { return it }
            Thread.sleep(200)
        }
        return null
    }

    /** 必须是 client 位而非 GO。连上后绑定 p2p 接口。 */
    private fun finish(info: WifiP2pInfo): Result {
        // 我们是客户端（车机当 GO）—— isGroupOwner 应为 false。
        if (info.isGroupOwner) {
            // release closes the channel and unregisters the receiver, so the next join starts
            // from a fresh channel.
            log("P2P: 本机成了 GO（不是加入方）——这不是期望的角色，断开后走站模式")
            release()
            return Result.Unavailable
        }
        val goAddress: InetAddress? = info.groupOwnerAddress
        log("P2P: 已加入组，GO=${goAddress?.hostAddress}")
        // 绑定到 p2p 接口的网络，让进程流量走直连。
        val network = bindP2pInterface()
        if (network == null) {
            // 没找到 p2p 网络：显式解除旧的进程绑定，靠子网路由直连。
            connectivityManager.bindProcessToNetwork(null)
            log("P2P: 未找到 p2p 接口对应的网络对象——已解除绑定，改用子网路由直连")
        }
        return Result.Joined(network)
    }

    /** 遍历网络，找接口名以 p2p 开头的（Wi-Fi Direct 接口），bindProcessToNetwork。 */
    private fun bindP2pInterface(): Network? {
        val deadline = SystemClock.uptimeMillis() + 8_000L
        while (SystemClock.uptimeMillis() < deadline) {
            @Suppress("DEPRECATION")
            val candidate = connectivityManager.allNetworks.firstOrNull { net ->
                runCatching {
                    val iface = connectivityManager.getLinkProperties(net)?.interfaceName ?: return@runCatching false
                    iface.startsWith("p2p")
                }.getOrDefault(false)
            }
            if (candidate != null) {
                @Suppress("DEPRECATION")
                val bound = connectivityManager.bindProcessToNetwork(candidate)
                log("P2P: 已绑定 p2p 网络（${candidate} bindProcessToNetwork=$bound）")
                return candidate
            }
            Thread.sleep(200)
        }
        return null
    }

    private fun hasPermission(): Boolean {
        // From API 33 Wi-Fi Direct needs the nearby Wi-Fi devices permission; earlier releases
        // need fine location.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    /** 是否是合法的 MAC（Device Address 用）。 */
    private fun isMacAddress(s: String): Boolean =
        runCatching { MacAddress.fromString(s) }.isSuccess

    /** 把 0x5703 的信道号粗转为中心频率。 */
    private fun channelHintToFrequency(ch: Int): Int? = when {
        ch in 1..13 -> 2407 + ch * 5          // 1→2412 ... 13→2472
        // 36 gives 5180 MHz and 165 gives 5825 MHz; 0 and any other value fall through to null.
        ch in 36..165 -> 5000 + ch * 5        // 5GHz 粗略
        else -> null                              // 不认识就不设，让 GO 自己定
    }

    /**
     * -1 is the value connect leaves when no callback came within its 10 s wait.
     */
    private fun reasonText(reason: Int): String = when (reason) {
        WifiP2pManager.ERROR -> "内部错误"
        WifiP2pManager.P2P_UNSUPPORTED -> "本机不支持 Wi-Fi Direct"
        WifiP2pManager.BUSY -> "P2P 忙（上一轮未清理干净）"
        -1 -> "10s 内无应答"
        else -> "reason=$reason"
    }
}
