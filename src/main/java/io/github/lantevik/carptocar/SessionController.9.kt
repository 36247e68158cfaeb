package io.github.lantevik.carptocar

import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothClient
import io.github.lantevik.carptocar.bt.Iap2BluetoothServer
import io.github.lantevik.carptocar.carlife.CarLifeHijack
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.net.AirPlayFeatures
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.EndpointHosts
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.ConnectBudget
import io.github.lantevik.carptocar.util.ConnectStage
import io.github.lantevik.carptocar.video.VideoSender
import java.util.concurrent.atomic.AtomicBoolean

object SessionController {
    private const val SETUP_RETRY_WINDOW_MS = 30_000L

    private var bluetoothClient: Iap2BluetoothClient? = null

    @Volatile
    private var bluetoothServer: Iap2BluetoothServer? = null

    @Volatile
    private var connectCancelled = false

    @Volatile
    private var currentClient: AirPlayClient? = null

    private var endpointBrowser: CarPlayServiceBrowser? = null

    @Volatile
    private var pendingEndpointUpdate: Iap2SenderSession.CarPlayEndpoint? = null

    @Volatile
    private var videoSender: VideoSender? = null

    private val connectBudget = io.github.lantevik.carptocar.util.ConnectBudget(
        log = { appendLog(it) },
    )

    private val sessionStarting = AtomicBoolean(false)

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

}
