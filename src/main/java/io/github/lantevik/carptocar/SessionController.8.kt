package io.github.lantevik.carptocar

import android.content.Context
import android.media.AudioManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.audio.AudioProfile
import io.github.lantevik.carptocar.audio.AudioProfileMemory
import io.github.lantevik.carptocar.audio.AudioSender
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.net.AirPlayFeatures
import io.github.lantevik.carptocar.net.CarPlayServiceBrowser
import io.github.lantevik.carptocar.net.EndpointHosts
import io.github.lantevik.carptocar.net.WifiCarPlayConnector

// The call-audio watcher thread, teardown attribution for audio profiles, candidate profile keys,
// and the resolution and merging of the CarPlay endpoint. Members used here but declared elsewhere:
//   fun appendLog(message: String)
//   private fun switchAudioScene(inCall: Boolean, reason: String): Boolean
//   private fun scheduleAudioRebuild()
//   private fun txtValue(info: NsdServiceInfo, key: String): String?
//   private fun isCallMode(mode: Int): Boolean
object SessionController {
    @Volatile private var appContext: Context? = null
    @Volatile private var currentClient: AirPlayClient? = null

    // 通话监听线程
    private var callWatcher: Thread? = null

    // 音频协议档位记录：车机标识、当前会话实际起流的档位、起流时刻、通话档位。
    @Volatile private var activeAudioReceiverKey: String = ""
    @Volatile private var activeAudioProfile: AudioProfile? = null
    @Volatile private var activeAudioStartedAt: Long = 0L
    @Volatile private var activeCallProfile: AudioProfile? = null

    private var wifiConnector: WifiCarPlayConnector? = null
    private var endpointBrowser: CarPlayServiceBrowser? = null
    @Volatile private var uiHintSink: ((String) -> Unit)? = null
    @Volatile private var phaseHint: String? = null

    // 通话音频切档相关
    @Volatile private var audioSender: AudioSender? = null
    @Volatile private var audioInCallMode: Boolean = false
    @Volatile private var audioPreferCompat: Boolean = false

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
        0 -> "NORMAL"          // MODE_NORMAL
        1 -> "RINGTONE"        // MODE_RINGTONE
        2 -> "IN_CALL"         // MODE_IN_CALL
        3 -> "IN_COMMUNICATION" // MODE_IN_COMMUNICATION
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
        if (liveMs >= 20_000L) {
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
        val resolved = endpointBrowser?.awaitEndpoint(3_000L)?.let {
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

}
