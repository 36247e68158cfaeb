/*
 * Passes 16-bit PCM packets unchanged to SessionController.audioSender. If configure was not
 * called first, the format is taken from the first packet. While the music session is marked
 * paused, packets are dropped for up to 15 seconds after the pause began and are then let through
 * again. Each forwarded packet is sampled for peak level and the share of non-silent samples, and
 * totals are logged every 5 seconds; drop counts are logged every 30. write, configure and stop
 * are synchronized, and stop clears the format so the next write configures it again.
 */
package io.github.lantevik.carptocar.carlife

import android.os.SystemClock
import io.github.lantevik.carptocar.SessionController

@Suppress("KotlinConstantConditions")
class CarLifeAudioSink(private val log: (String) -> Unit, private val dropWhenPaused: Boolean = true) {

    private companion object {
        // 直通统计汇报间隔
        private const val REPORT_INTERVAL_MS = 5_000L

        // 暂停丢弃累计汇报间隔
        private const val DROP_REPORT_INTERVAL_MS = 30_000L

        // 源采样率默认值与允许范围
        private const val DEFAULT_RATE = 48000
        /**
         * configure clamps rates into this range, so 96000 becomes 48000 and 4000 becomes 8000.
         */
        private const val MIN_RATE = 8000
        private const val MAX_RATE = 48000

        /** 静音门限：16 位满量程 32768 的 ~0.05%（≈ -66dBFS）。 */
        private const val SILENCE_FLOOR = 16

        /** 暂停后最多丢弃多久，之后自动恢复放行写入。 */
        private const val PAUSE_DROP_WINDOW_MS = 15_000L
    }

    /**
     * 0 means no format yet; write uses this to trigger lazy configuration.
     */
    @Volatile
    private var srcRate = 0
    @Volatile
    private var srcChannels = 2

    // 音量门限诊断：峰值/非零采样比例
    private var peakSinceReport = 0
    private var nonZeroSinceReport = 0L
    private var sampledSinceReport = 0L

    // 音乐会话暂停标记：暂停期丢弃后台 PCM，恢复播放立即停止丢弃。
    @Volatile
    private var playbackPaused = false

    // 暂停放行兜底：记录本段暂停开始时间 + 是否已记过"窗口已过"日志
    @Volatile
    private var pausedSince = 0L
    /**
     * Keeps the expiry message to once per pause segment.
     */
    private var pauseWindowExpiredLogged = false

    /** 音乐会话暂停状态变更 */
    fun setPlaybackPaused(paused: Boolean) {
        // A repeated pause call keeps the original start time, so the drop window is not
        // stretched. It restarts only when pausedSince is 0.
        val changed = playbackPaused != paused
        playbackPaused = paused
        if (!paused) {
            // 一停一播是一个完整暂停段：播放回来立即收窗口
            pausedSince = 0L
            pauseWindowExpiredLogged = false
            if (changed) {
                log("CARLIFE: 音乐会话恢复——停止丢弃引擎 PCM")
            }
        } else if (changed || pausedSince == 0L) {
            pausedSince = SystemClock.uptimeMillis()
            pauseWindowExpiredLogged = false
            log("CARLIFE: 音乐会话暂停——丢弃引擎残留 PCM（避免重复播放，${PAUSE_DROP_WINDOW_MS / 1000} 秒后自动恢复放行）")
        }
    }

    /** 暂停期是否丢弃本包：暂停中且在兜底窗口内丢弃；超窗口恢复放行（防误报卡死） */
    private fun shouldDropPaused(now: Long): Boolean {
        if (!playbackPaused) return false
        // Worked example: a pause starting at 10,000 ms drops a packet at 24,999 ms (14,999 <
        // 15,000), but passes one at 25,000 ms.
        val since = pausedSince
        if (since == 0L) return true // 防御：无起始时间按丢弃
        if (now - since < PAUSE_DROP_WINDOW_MS) return true
        if (!pauseWindowExpiredLogged) {
            pauseWindowExpiredLogged = true
            log("CARLIFE: 暂停已超过 ${PAUSE_DROP_WINDOW_MS / 1000} 秒——恢复放行 PCM（残留队列早已排空，避免误丢导航播报/提示音）")
        }
        return false
    }

    // 设置源格式（直通，不转码）
    @Synchronized
    fun configure(sampleRate: Int, channels: Int) {
        srcRate = sampleRate.coerceIn(MIN_RATE, MAX_RATE)
        // Any value other than 1, including 0 or 6, is treated as stereo.
        srcChannels = if (channels == 1) 1 else 2
        log("CARLIFE: 音频格式 ${srcRate}Hz ${if (srcChannels == 2) "立体声" else "单声道"} 16bit（直通）")
    }

    /** 写入一个 PCM 包。[sampleRate]/[channels] 为 Hz/声道（<=0 用默认值） */
    @Synchronized
    fun write(sampleRate: Int, channels: Int, pcm: ByteArray, size: Int) {
        if (size <= 0) return
        // 暂停期丢弃车机后台 PCM（见 [playbackPaused]）——放在懒初始化之前，暂停包不消耗任何资源
        if (dropWhenPaused && shouldDropPaused(SystemClock.uptimeMillis())) {
            countDroppedWhenPaused()
            return
        }
        // 尚未配置格式：按首包参数（或默认值）懒初始化
        if (srcRate <= 0) {
            // A first packet with rate 0 and channels -1 configures 48000 Hz stereo.
            configure(sampleRate.takeIf { it > 0 } ?: DEFAULT_RATE, channels.takeIf { it > 0 } ?: 2)
        }
        val sender = SessionController.audioSender
        // With no running sender the packet is discarded without counting, although the format may
        // already have been set above.
        if (sender == null || !sender.isRunning) return

        // 直接 16bit PCM 送引擎
        sender.feedPcm(pcm, size, srcRate, srcChannels)
        sampleLevel(pcm, size)
        out += 1
        outBytes += size
        reportIfDue()
    }

    // ---- 音量门限诊断 ----
    private var out = 0L
    private var outBytes = 0L
    private var lastReportAt = 0L
    private var droppedWhenPaused = 0L
    private var lastDropReportAt = 0L

    private fun countDroppedWhenPaused() {
        droppedWhenPaused += 1
        val now = SystemClock.uptimeMillis()
        // The first drop only starts the report clock; the count is logged once 30 s have passed
        // since then.
        if (lastDropReportAt == 0L) { lastDropReportAt = now; return }
        if (now - lastDropReportAt < DROP_REPORT_INTERVAL_MS) return
        log("CARLIFE: 暂停期间丢弃 $droppedWhenPaused 包 PCM（若此时本应有导航/媒体声音，说明会话状态被误判）")
        droppedWhenPaused = 0L
        lastDropReportAt = now
    }

    /** 抽样 PCM（每 16 样本取 1）算峰值 + 非零比例 */
    private fun sampleLevel(pcm: ByteArray, size: Int) {
        var i = 0
        while (i + 1 < size) {
            // Rebuilds a little-endian signed sample, with the low byte masked and the high byte
            // carrying the sign. Bytes 0x00, 0x80 give -32768, whose absolute value in Int is
            // 32768.
            var s = ((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()
            if (s < 0) s = -s
            if (s > peakSinceReport) peakSinceReport = s
            if (s >= SILENCE_FLOOR) nonZeroSinceReport++
            sampledSinceReport++
            i += 32 // 每 16 个 16 位样本取 1 个
        }
    }

    @Synchronized
    fun stop() {
        // Resetting srcRate to 0 makes the next write reconfigure from its own packet;
        // playbackPaused is kept, and a pause still in force starts its drop window again.
        srcRate = 0; srcChannels = 2
        out = 0; outBytes = 0; lastReportAt = 0
        droppedWhenPaused = 0; lastDropReportAt = 0; pauseWindowExpiredLogged = false
        // A pause still in force gets a fresh 15-second drop window from now.
        pausedSince = if (playbackPaused) SystemClock.uptimeMillis() else 0L
        peakSinceReport = 0; nonZeroSinceReport = 0; sampledSinceReport = 0
    }

    private fun reportIfDue() {
        val now = SystemClock.uptimeMillis()
        if (lastReportAt == 0L) { lastReportAt = now; return }
        if (now - lastReportAt < REPORT_INTERVAL_MS) return
        val sec = (now - lastReportAt) / 1000.0
        // For example, 640,000 bytes over 5 s gives 640000*8/1000/5 = 1024 kbps.
        val kbps = if (sec > 0) (outBytes * 8 / 1000.0 / sec).toInt() else 0
        // A peak of 16384 reports 50%; the full-scale 32768 reports 100%.
        val peakPct = peakSinceReport * 100 / 32768
        val hot = if (sampledSinceReport > 0) (nonZeroSinceReport * 100 / sampledSinceReport).toInt() else 0
        log("CARLIFE: 音频直通 $out 包 / ${outBytes / 1024}KB / ${kbps}kbps · 电平 $peakPct%（非零 $hot%）")
        lastReportAt = now; out = 0; outBytes = 0
        peakSinceReport = 0; nonZeroSinceReport = 0; sampledSinceReport = 0
    }

}

/** CarLife 音频流类型名（诊断日志用） */
fun carLifeAudioTypeName(type: Int): String = when (type) {
    // Unmatched types print as uppercase hex, for example 255 gives 0xFF.
    CarLifeProtocol.MUSIC_PKG_INIT -> "INIT"
    CarLifeProtocol.MUSIC_PKG_START -> "开始"
    CarLifeProtocol.MUSIC_PKG_STOP -> "停止"
    CarLifeProtocol.MUSIC_PKG_NORMAL -> "PCM"
    CarLifeProtocol.TTS_PKG_INIT -> "TTS-INIT"
    0x00040002 -> "TTS-开始"
    0x00040003 -> "TTS-PCM"
    else -> "0x%X".format(type)
}
