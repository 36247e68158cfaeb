/*
 * Finds DNS-SD services through NsdManager, resolves each one found, and keeps the latest one the
 * accept filter approves so a caller can block until it arrives. start registers the shared
 * discoveryListener. Each onServiceFound starts resolveWithRetry, whose callback logs the host,
 * port and TXT attributes, stores accepted endpoints in resolved, and then calls onEndpoint.
 * awaitEndpoint polls resolved from the calling thread, so results cross threads only through the
 * volatile fields. Call resetCache before a new wait if an endpoint stored earlier must not be
 * returned.
 */
package io.github.lantevik.carptocar.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock

class CarPlayServiceBrowser(
    context: Context,
    private val log: (String) -> Unit,
    // 默认接受全部端点。
    private val accept: (NsdServiceInfo) -> Boolean = { true },
    // 每个解析到的端点（无论是否 accept）都回调，便于日志/诊断。
    private val onEndpoint: (NsdServiceInfo) -> Unit = {},
) {

    companion object {
        /** 默认浏览的 AirPlay 服务类型。 */
        const val AIRPLAY_TYPE = "_airplay._tcp"
        /**
         * Alternative service type a caller can pass to start instead of the default.
         */
        const val CARPLAY_CTRL_TYPE = "_carplay-ctrl._tcp"

        private const val TAG = ""
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /** 最近一次被 [accept] 接受并解析完成的端点；[awaitEndpoint] 会返回它。 */
    @Volatile
    private var resolved: NsdServiceInfo? = null

    /** 清空已缓存的端点。 */
    fun resetCache() {
        resolved = null
    }

    // Every start reuses the same discoveryListener instance, so this flag stops a second
    // discoverServices call while that listener is still registered.
    @Volatile
    private var discovering = false

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) = Unit
        override fun onDiscoveryStopped(serviceType: String) = Unit

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            // Clearing the flag lets a later start call try again.
            discovering = false
            log("$errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            log("$errorCode")
        }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            log("${serviceInfo.serviceName} (${serviceInfo.serviceType}")
            // Three attempts in total: the first resolve plus up to two retries.
            resolveWithRetry(serviceInfo, attempts = 3)
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            log("${serviceInfo.serviceName}")
        }
    }

    fun start(serviceType: String = AIRPLAY_TYPE) {
        if (discovering) {
            log("")
            return
        }
        log("$serviceType")
        // Set before the request, so a failure callback that runs at once can clear it.
        discovering = true
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    fun stop() {
        if (!discovering) return
        // An exception from stopServiceDiscovery is swallowed, so the flag is cleared either way.
        runCatching { nsdManager.stopServiceDiscovery(discoveryListener) }
        discovering = false
        log("")
    }

    // 解析失败码为 3（FAILURE_ALREADY_ACTIVE）且仍有重试次数时，短延迟后重试；其余失败直接打印 code。
    private fun resolveWithRetry(serviceInfo: NsdServiceInfo, attempts: Int) {
        nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                // Counts down through the attempts: 3 fails with FAILURE_ALREADY_ACTIVE, then 2,
                // then at 1 the failure is logged instead. The wait runs on a new thread, so the
                // NSD callback thread is not blocked.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && attempts > 1) {
                    Thread {
                        Thread.sleep(200)
                        resolveWithRetry(info, attempts - 1)
                    }.start()
                    return
                }
                log("${info.serviceName} code=$errorCode")
            }

            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress ?: "no-host"
                // 把 mDNS TXT 记录落日志（去掉值末尾的 \0）。
                val attrs = info.attributes.entries.joinToString(", ") { (k, v) ->
                    val value = v?.let { bytes ->
                        String(bytes, Charsets.UTF_8).trimEnd('\u0000')
                    } ?: ""
                    "$k=$value"
                }
                // accept is evaluated once, and the result drives both the log line and whether
                // the endpoint is stored.
                val use = accept(info)
                log("${info.serviceName} -> $host:${info.port}${if (use) "" else ""}")
                if (attrs.isNotEmpty()) {
                    log("$attrs")
                }
                if (use) {
                    // A later accepted resolution overwrites an earlier one, so awaitEndpoint sees
                    // the newest.
                    resolved = info
                }
                onEndpoint(info) // 每个解析到的端点（无论是否 accept）都回调，供诊断/日志
            }
        })
    }

    /** 阻塞等待直到解析到目标端点或超时，返回端点或 null。 */
    fun awaitEndpoint(timeoutMillis: Long): NsdServiceInfo? {
        // With a timeout of zero or less, the loop is skipped and only the current cached value is
        // returned. With 1000 ms, it polls about ten times at 100 ms intervals.
        val deadline = SystemClock.uptimeMillis() + timeoutMillis
        while (SystemClock.uptimeMillis() < deadline) {
            resolved?.let { return it }
            try {
                Thread.sleep(100)
            } catch (_: InterruptedException) {
                // An interrupt ends the wait early with whatever is cached at that moment.
                return resolved
            }
        }
        // One last read catches an endpoint stored during the final sleep.
        return resolved
    }
}
