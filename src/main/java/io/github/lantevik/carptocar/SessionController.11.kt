package io.github.lantevik.carptocar

import android.content.Context
import android.os.SystemClock
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.net.CarPlayCtrlAdvertiser
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.WifiCarPlayConnector
import io.github.lantevik.carptocar.video.VideoSender
import java.util.concurrent.atomic.AtomicReference

// This file shows part of the SessionController object. It covers the
// factory that builds the AirPlay client and wires its callbacks, the handler for
// commands arriving from the car, the manual Wi-Fi wait loop, and the DialogSpec data class.
//
// Members of the rest of the object that this part uses:
// fun buildNowPlaying(): CarPlayNowPlaying
// fun appendLog(message: String)
// fun dispatchMediaKey(keyCode: Int)
// fun bindCarWifiAndRegister(ssid: String): Boolean
// fun openWlanSettings()
// fun shellWifiStatus(): Pair<Boolean, String?>
// fun callStateOf(): Int
// fun enrichEndpointFromBrowser(endpoint: Iap2SenderSession.CarPlayEndpoint, source: String): Iap2SenderSession.CarPlayEndpoint
object SessionController {

    @Volatile private var connectCancelled = false
    @Volatile private var consumerReleaseCount = 0
    private var ctrlAdvertiser: CarPlayCtrlAdvertiser? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    @Volatile private var iapEventMessageCount = 0
    @Volatile private var phaseHint: String? = null
    @Volatile private var touchLogCount = 0
    @Volatile private var uiHintSink: ((String) -> Unit)? = null
    @Volatile private var videoSender: VideoSender? = null
    private var wifiConnector: WifiCarPlayConnector? = null

    // current：交给客户端的端点；endpoint：重试时重新公告 ctrl 所用热点 SSID 的来源
    private fun newAirPlayClient(
        current: Iap2SenderSession.CarPlayEndpoint,
        context: Context,
        source: String,
        endpoint: Iap2SenderSession.CarPlayEndpoint,
    ): AirPlayClient {
        // Passes the application context so the client does not retain the caller's context.
        val client = AirPlayClient(current, { appendLog(it) }, context.applicationContext,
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
        air: AtomicReference<AirPlayClient>,
        setup: AtomicReference<AirPlayClient.SetupInfo>,
        context: Context,
    ) {
        when (command["type"]) {
            "hidSendReport" -> {
                val id = command["uuid"]?.toString()
                val data = command["hidReport"] as? ByteArray
                // SetupInfo is read on every command, so the latest descriptors apply.
                val desc = id?.let { setup.get().hidDescriptors[it] }
                val ccMap = desc?.let { io.github.lantevik.carptocar.input.ConsumerKeys.parseDescriptor(it) }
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
                val format = desc?.let { io.github.lantevik.carptocar.input.TouchReports.formatFromDescriptor(it) }
                val touches = if (usage == null && data != null)
                    io.github.lantevik.carptocar.input.TouchReports.parse(data, format) else null
                when {
                    usage != null -> {
                        val android = io.github.lantevik.carptocar.input.ConsumerKeys.keyCodeFor(usage)
                        if (android != 0) {
                            dispatchMediaKey(android)
                            appendLog("EVENT: 车机媒体键 ${io.github.lantevik.carptocar.input.ConsumerKeys.nameOf(usage)}" +
                                String.format("（uuid=$id usage=0x%02x → keyCode=$android）", usage))
                        } else appendLog("EVENT: 车机媒体键 ${io.github.lantevik.carptocar.input.ConsumerKeys.nameOf(usage)}" +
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
                            io.github.lantevik.carptocar.input.TouchReports.Format.MULTI_SLOT -> "多槽（最多 2 指）"
                            io.github.lantevik.carptocar.input.TouchReports.Format.SINGLE_ABSOLUTE -> "单指绝对坐标（车机只报一个触点）"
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
                        for (touch in touches) io.github.lantevik.carptocar.input.TouchRouter.onContact(context.applicationContext, touch)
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
                else { iapEventMessageCount++; air.get().onIapEventBytes(data) }
            }
            "forceKeyFrame" -> {
                // 车机要求立即出一帧 I 帧
                appendLog("EVENT: 车机请求关键帧（forceKeyFrame）→ " +
                    if (videoSender?.requestKeyFrame() == true) "已强制编码 I 帧" else "编码器未就绪，等周期 I 帧")
            }
            "changeModes" -> {
                // 回 modesChanged 接管资源
                appendLog("EVENT: 车机请求 changeModes → 回 modesChanged 接管资源")
                air.get().assertModes()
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
    private fun isCallMode(mode: Int) = mode == 2 || mode == 3 || mode == 1

    /** 手动模式：最多等 45 秒让用户在系统 WLAN 中加入车机热点，SSID 匹配后绑定并注册；超时或取消时回调 false。 */
    private fun waitForManualWifiThenContinue(wifi: Iap2SenderSession.WifiConfiguration, onBound: (Boolean) -> Unit) {
        // uptimeMillis is monotonic, so wall-clock changes cannot stretch or cut the 45 s wait.
        val deadline = SystemClock.uptimeMillis() + 45_000L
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
