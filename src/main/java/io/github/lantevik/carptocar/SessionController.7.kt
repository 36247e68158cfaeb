package io.github.lantevik.carptocar

import android.content.Context
import android.media.AudioManager
import android.os.SystemClock
import io.github.lantevik.carptocar.airplay.AirPlayClient
import io.github.lantevik.carptocar.audio.AudioProfile
import io.github.lantevik.carptocar.audio.AudioProfileMemory
import io.github.lantevik.carptocar.audio.AudioSender
import io.github.lantevik.carptocar.audio.AudioTuning

/**
 * Session-wide controller: starts the audio channel, rebuilds or switches the
 * audio stream between media and call profiles, reads the current audio call
 * state, and schedules a rebuild after a call ends.
 */
object SessionController {
    @Volatile private var currentClient: AirPlayClient? = null
    @Volatile private var audioSender: AudioSender? = null

    // 重建或切换音频流时复用的共享密钥与接收端地址。
    @Volatile private var currentSharedSecret: ByteArray? = null
    @Volatile private var currentAudioHost: String? = null

    // 本次连接建流时选定的媒体音频档。
    @Volatile private var activeAudioProfile: AudioProfile? = null
    @Volatile private var appContext: Context? = null
    @Volatile private var activeAudioReceiverKey: String = ""
    @Volatile private var activeAudioStartedAt: Long = 0L
    @Volatile private var activeCallProfile: AudioProfile? = null
    @Volatile private var rejectedCallProfileKey: String? = null
    @Volatile private var audioInCallMode: Boolean = false
    @Volatile private var audioPreferCompat: Boolean = false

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
            val mem = AudioProfileMemory.load(context.applicationContext, receiver)
            if (mem.disabled) {
                AudioProfileMemory.clearAll(context.applicationContext)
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
            var info: io.github.lantevik.carptocar.airplay.AirPlayClient.AudioStreamInfo? = null
            for (p in order) {
                val s = client.runAudioStream(secret, p, tuning)
                if (s != null) { chosen = p; info = s; break }
                // The rejection is recorded against the whole candidate key set of this attempt,
                // with canCapture always false here.
                AudioProfileMemory.recordRejected(
                    context.applicationContext, receiver, p.key,
                    order.map { it.key }.toSet(), canCapture = false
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
        if (!sender.isRunning()) return false

        appendLog("AUDIO: $reason → 重建音频流（接收端音频输出在通话期间被释放，需新建流才会重开）")

        var info: io.github.lantevik.carptocar.airplay.AirPlayClient.AudioStreamInfo? = null
        val tuning = AudioTuning.RAW_SPF
        info = try {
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
        if (!sender.isRunning()) return false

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
                Thread.sleep(2500L)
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
}
