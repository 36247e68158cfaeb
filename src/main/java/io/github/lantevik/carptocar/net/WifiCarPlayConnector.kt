/*
 * Connects this process to a receiver hotspot's Wi-Fi by making ConnectivityManager network
 * requests and binding the process to the network that comes back. joinCarPlayNetwork (which asks
 * for a specific SSID) and bindCurrentWifiBlocking (which takes any Wi-Fi) block the caller, while
 * bindCurrentWifi reports through a callback. Each of these three first calls release, stores its
 * NetworkCallback in callback, and on onAvailable binds the process and records the network in
 * boundNetwork. The address helpers read link properties from whatever boundNetwork holds at call
 * time. registerSuggestion stands apart: it only submits a WifiNetworkSuggestion and reports
 * whether the system accepted it.
 */
package io.github.lantevik.carptocar.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.SystemClock
import io.github.lantevik.carptocar.util.Bg
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 接收端热点的 WiFi 连接管理：
 *  - [joinCarPlayNetwork] 用 [WifiNetworkSpecifier] 请求加入应用专属网络；
 *  - [bindCurrentWifi] / [bindCurrentWifiBlocking] 把当前已连接的 WiFi 绑为本进程默认网络；
 *  - [registerSuggestion] 用 [WifiNetworkSuggestion] 向系统登记热点建议。
 * 绑定的网络通过 [release] 解除。
 */
class WifiCarPlayConnector(
    private val context: Context,
    private val log: (String) -> Unit,
) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Holds the one callback currently registered; release takes it with getAndSet, so a given
     * callback is unregistered at most once.
     */
    private val callback = AtomicReference<ConnectivityManager.NetworkCallback?>(null)
    /**
     * The network the process is bound to. onLost handlers clear it only by compareAndSet against
     * their own network, so losing an older network cannot undo a newer binding.
     */
    private val boundNetwork = AtomicReference<Network?>(null)
    // 热点建议登记用 ApplicationContext 拿 WifiManager；系统可能不提供（为 null）。
    private val wifiManager: WifiManager? =
        context.applicationContext.getSystemService(WifiManager::class.java)

    /** 绑定的网络断开时回调，参数为 SSID（无 SSID 时为空串）。 */
    @Volatile var onNetworkLost: ((String) -> Unit)? = null

    /**
     * Null before any onAvailable, after release, and after the bound network is lost.
     */
    val currentNetwork: Network? get() = boundNetwork.get()

    /** 绑定网络默认路由的网关地址。 */
    fun gatewayAddress(): String? {
        val network = boundNetwork.get() ?: return null
        return try {
            // Takes the gateway of the first default route. The result is null when link
            // properties are missing, when no route is a default route, when that route has no
            // gateway, or when any exception is thrown.
            connectivityManager.getLinkProperties(network)?.routes
                ?.firstOrNull { it.isDefaultRoute }?.gateway?.hostAddress
        } catch (e: Exception) {
            null
        }
    }

    /** 绑定网络上的本机 IPv4 地址。 */
    fun localIpv4Address(): String? {
        val network = boundNetwork.get() ?: return null
        return try {
            connectivityManager.getLinkProperties(network)?.linkAddresses
                ?.mapNotNull { it.address.hostAddress }
                ?.firstOrNull { it.contains('.') && !it.contains(':') }
                ?.substringBefore('/')
        } catch (e: Exception) {
            null
        }
    }

    /** 绑定网络上的本机 IPv6 地址（去掉作用域与前缀长度）。 */
    fun localIpv6Addresses(): List<String> {
        val network = boundNetwork.get() ?: return emptyList()
        return try {
            // Keeps every host string with a colon and strips the scope and prefix, so
            // "fe80::1%wlan0" becomes "fe80::1". Null link properties give an empty list through
            // orEmpty.
            connectivityManager.getLinkProperties(network)?.linkAddresses
                ?.mapNotNull { it.address.hostAddress }
                ?.filter { it.contains(':') }
                ?.map { it.substringBefore('%').substringBefore('/') }
                .orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Outcome of joinCarPlayNetwork; Joined carries a network the process has already been bound
     * to.
     */
    sealed interface JoinResult {
        data class Joined(val network: Network) : JoinResult
        /** 未能加入（被拒绝、超时、取消或请求失败）。 */
        data object Unavailable : JoinResult
        /** 无法为该网络构造请求（如 WEP 或缺少密码）。 */
        data object Unsupported : JoinResult
    }

    /** 请求并等待加入，超时/拒绝返回 Unavailable。会阻塞调用线程最多 [timeoutMillis]。 */
    fun joinCarPlayNetwork(
        ssid: String,
        passphrase: String,
        securityType: Int,
        timeoutMillis: Long = 120_000,
        isCancelled: () -> Boolean = { false },
    ): JoinResult {
        // Unsupported returns before release runs, so an existing binding survives a request with
        // a rejected security type.
        val specifier = buildSpecifier(ssid, passphrase, securityType)
            ?: return JoinResult.Unsupported

        // 先清掉上一轮的网络请求与绑定，避免重复请求/残留绑定。
        release()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // Either onAvailable or onUnavailable opens the latch. Afterwards, result and unavailable
        // let the waiting thread tell the two cases apart.
        val latch = CountDownLatch(1)
        val result = AtomicReference<Network?>(null)
        val unavailable = AtomicBoolean(false)

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The process is bound before result is set and the latch opens, so once the
                // waiter sees a network the binding is already in place.
                val bound = connectivityManager.bindProcessToNetwork(network)
                boundNetwork.set(network)
                result.set(network)
                log("WiFi: 已加入应用专属网络 \"$ssid\"（$network bindProcessToNetwork=$bound）——不影响其它应用联网")
                latch.countDown()
            }

            override fun onUnavailable() {
                unavailable.set(true)
                log("WiFi: 系统未允许加入 \"$ssid\"（用户拒绝或热点不在范围内）")
                latch.countDown()
            }

            // Acts only if this network is still the bound one: it unbinds the process and passes
            // the SSID to onNetworkLost.
            override fun onLost(network: Network) {
                if (boundNetwork.compareAndSet(network, null)) {
                    connectivityManager.bindProcessToNetwork(null)
                    log("WiFi: 应用专属网络 \"$ssid\" 已断开（$network）")
                    onNetworkLost?.invoke(ssid)
                }
            }
        }
        // Stored before requestNetwork so that every release, including the one in the catch
        // below, can unregister it.
        callback.set(cb)

        try {
            connectivityManager.requestNetwork(request, cb)
        } catch (e: Exception) {
            log("WiFi: 发起应用专属网络请求失败（${e.message}）——可能需要位置权限或系统不支持")
            release()
            return JoinResult.Unavailable
        }

        // 分段等待，期间可被 isCancelled 中途打断。
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        // Waits in 200 ms slices so a cancellation is noticed within about 200 ms; the default
        // 120000 ms allows up to about 600 slices. If onUnavailable opens the latch, the loop also
        // ends early.
        while (SystemClock.uptimeMillis() < deadline) {
            if (isCancelled()) {
                release()
                return JoinResult.Unavailable
            }
            val done = try {
                latch.await(200, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                release()
                return JoinResult.Unavailable
            }
            if (done) break
        }

        // A null result covers both a timeout and onUnavailable. In either case release drops the
        // pending request so the callback cannot bind later.
        val joined = result.get()
        if (joined == null) {
            // Integer division: 120000 logs as 120s and 1500 logs as 1s.
            log("WiFi: 等待加入 \"$ssid\" 超时（${timeoutMillis / 1000}s）" +
                if (unavailable.get()) "——系统已判定不可用" else "——系统确认框可能仍在前台")
            release()
            return JoinResult.Unavailable
        }
        return JoinResult.Joined(joined)
    }

    /**
     * Maps securityType as follows: 0 is open, 1 gives null, 2 and 3 are WPA2, 4 is WPA3, and any
     * other value is treated as WPA2. Each type that needs a passphrase gives null when it is
     * empty, and builder exceptions are logged and also give null, which the caller turns into
     * Unsupported.
     */
    private fun buildSpecifier(
        ssid: String,
        passphrase: String,
        securityType: Int,
    ): WifiNetworkSpecifier? = try {
        val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        when (securityType) {
            0 -> { /* 开放网络，无密码 */ }
            1 -> return null // WEP：不支持
            3, 2 -> { // WPA2 密码
                if (passphrase.isEmpty()) return null
                builder.setWpa2Passphrase(passphrase)
            }
            4 -> { // WPA3 密码
                if (passphrase.isEmpty()) return null
                builder.setWpa3Passphrase(passphrase)
            }
            else -> {
                // 其它安全类型按 WPA2 密码处理，无密码则不支持。
                if (passphrase.isEmpty()) return null else builder.setWpa2Passphrase(passphrase)
            }
        }
        builder.build()
    } catch (e: Exception) {
        log("WiFi: 构造应用专属网络参数失败（${e.message}）")
        null
    }

    /**
     * 把当前已连接的 WiFi（不要求互联网能力）绑为本进程的默认网络，
     * 结果通过 [onResult] 回报一次。
     */
    fun bindCurrentWifi(onResult: (Boolean) -> Unit = {}) {
        release()
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Makes sure onResult runs only once, even though onAvailable can fire again for a later
        // network while the callback stays registered.
        val reported = AtomicBoolean(false)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                boundNetwork.set(network)
                val bound = connectivityManager.bindProcessToNetwork(network)
                log("WiFi: 已绑定当前WiFi网络 $network bindProcessToNetwork=$bound")
                if (reported.compareAndSet(false, true)) onResult(true)
            }
            override fun onUnavailable() {
                log("WiFi: 没有可用的WiFi连接——请先在系统设置里加入接收端热点")
                if (reported.compareAndSet(false, true)) onResult(false)
            }
            // Unlike the other two request paths, a loss here only unbinds and logs; onNetworkLost
            // is not invoked.
            override fun onLost(network: Network) {
                if (boundNetwork.compareAndSet(network, null)) {
                    connectivityManager.bindProcessToNetwork(null)
                    log("WiFi: 绑定的 WiFi 网络已断开（$network）")
                }
            }
        }
        callback.set(cb)
        // Any exception from requestNetwork reaches the caller. The callback is already stored, so
        // a later release can still clear it.
        connectivityManager.requestNetwork(request, cb)
        // 看门狗：5 秒仍未绑定则记一行引导日志。

        Bg.run("wifi-bind-watchdog") {
            // The watchdog only logs. It neither cancels the request nor calls onResult(false), so
            // the binding can still complete after the 5 s. An interrupt ends it silently.
            try { Thread.sleep(5_000) } catch (e: InterruptedException) { return@run }
            if (!reported.get()) {
                log("WiFi: 5 秒尚未绑定（手机可能还没连上热点）——请到 设置>WLAN 加入接收端热点，加入后本轮绑定会自动完成")
            }
        }
    }

    /**
     * 向系统登记一条热点建议。
     * 返回 true=已登记或早已登记。
     */
    fun registerSuggestion(ssid: String, passphrase: String, securityType: Int): Boolean {
        // Every failure path returns false through logSuggestion, which logs the reason.
        val wm = wifiManager ?: return logSuggestion("不可用（系统无 WifiManager）")
        // If the query throws, the limit counts as -1; any limit of 0 or less skips registration.
        val max = runCatching { wm.maxNumberOfNetworkSuggestionsPerApp }.getOrDefault(-1)
        if (max <= 0) return logSuggestion("跳过（系统不支持 WifiNetworkSuggestion，上限=$max）")
        val suggestion = try {
            val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
            // Types 2 and 3, and any value not listed, fall into the WPA2 branch below.
            when (securityType) {
                0 -> { /* OPEN */ }
                1 -> return logSuggestion("跳过（WEP 无法用建议表达）")
                4 -> {
                    if (passphrase.isEmpty()) return logSuggestion("跳过（WPA3 但无密码）")
                    builder.setWpa3Passphrase(passphrase)
                }
                else -> {
                    if (passphrase.isEmpty()) return logSuggestion("跳过（无密码）")
                    builder.setWpa2Passphrase(passphrase)
                }
            }
            builder.build()
        } catch (e: Exception) {
            return logSuggestion("构造失败（${e.message}）")
        }
        val status = try {
            wm.addNetworkSuggestions(listOf(suggestion))
        } catch (e: Exception) {
            return logSuggestion("登记异常（${e.javaClass.simpleName}: ${e.message}）")
        }
        // Only success and an already-registered duplicate return true.
        return when (status) {
            WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS -> {
                log("WiFi: 已登记热点建议 \"$ssid\"（首次会弹系统通知请用户「允许」；授权后进范围自动连接，不再有确认框）")
                true
            }
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED -> logSuggestion("失败（本应用被系统禁止提交 WiFi 建议）")
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE -> {
                log("WiFi: 热点建议 \"$ssid\" 已登记过——无需重复登记")
                true
            }
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_EXCEEDS_MAX_PER_APP -> logSuggestion("失败（超过厂商允许的建议条数上限）")
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_NOT_ALLOWED -> logSuggestion("失败（系统不允许现在登记——应用可能不在前台）")
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_INVALID -> logSuggestion("失败（建议参数无效：SSID/密码不符合系统要求）")
            WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_RESTRICTED_BY_ADMIN -> logSuggestion("失败（被设备管理员/工作资料策略限制）")
            else -> logSuggestion("失败（status=$status）")
        }
    }

    /**
     * Returns false so that callers can write return logSuggestion(...) as a one-line failure
     * result.
     */
    private fun logSuggestion(reason: String): Boolean {
        log("WiFi: 热点建议$reason")
        return false
    }

    /**
     * 把当前 WiFi 绑为本进程默认网络并阻塞等待生效（绑成功立即返回）。
     * 阻塞调用线程最多 [timeoutMillis]；等待可被 isCancelled 中途打断。
     * 返回绑到的网络；失败/取消返回 null。
     */
    fun bindCurrentWifiBlocking(timeoutMillis: Long, isCancelled: () -> Boolean = { false }): Network? {
        // 先清上一轮的监听与绑定。
        release()
        // Removing the internet capability lets a hotspot with no uplink satisfy the request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val latch = CountDownLatch(1)
        val result = AtomicReference<Network?>(null)
        // There is no onUnavailable override, so the wait below ends only on onAvailable, at the
        // deadline, or on cancellation or interrupt.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val bound = connectivityManager.bindProcessToNetwork(network)
                boundNetwork.set(network)
                result.set(network)
                log("WiFi: 建议网络已生效——绑定当前 WiFi（$network bindProcessToNetwork=$bound）")
                latch.countDown()
            }
            override fun onLost(network: Network) {
                if (boundNetwork.compareAndSet(network, null)) {
                    connectivityManager.bindProcessToNetwork(null)
                    // Passes an empty string because this path has no SSID.
                    onNetworkLost?.invoke("")
                }
            }
        }
        callback.set(cb)
        try {
            connectivityManager.requestNetwork(request, cb)
        } catch (e: Exception) {
            log("WiFi: 绑定当前 WiFi 请求失败（${e.message}）")
            release()
            return null
        }
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        while (SystemClock.uptimeMillis() < deadline) {
            if (isCancelled()) { release(); return null }
            val done = try { latch.await(200, TimeUnit.MILLISECONDS) }
            catch (e: InterruptedException) { release(); return null }
            if (done) break
        }
        // On success the callback stays registered and the process stays bound. On null, release
        // cancels the request so a late onAvailable cannot bind.
        return result.get().also { if (it == null) release() }
    }

    /**
     * Unregisters the current callback and ignores any error from doing so, then unbinds the
     * process only if a network was recorded. Calling it again right away changes nothing.
     */
    fun release() {
        callback.getAndSet(null)?.let { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
        if (boundNetwork.getAndSet(null) != null) {
            connectivityManager.bindProcessToNetwork(null)
        }
    }
}
