/*
 * Holds one candidate set of audio parameters. key leaves out sampleRate and latencyMs, so
 * profiles that differ only in those share one remembered result.
 */
package io.github.lantevik.carptocar.audio

/**
 * 一组可协商的音频参数：流类型 / 音频类型(+格式位) / 采样率 / 延迟 / 编码 / 方向。
 */
data class AudioProfile(
    val audioType: String,
    val formatBit: Long,
    val sampleRate: Int,
    val latencyMs: Long,
    val streamType: Long = 100L,
    val codec: AudioCodec = AudioCodec.PCM,
    val isInput: Boolean = false,
) {
    /** 稳定标识，供 AudioProfileMemory 持久化"可用/被拒"画像引用。 */
    val key: String
        get() = "$streamType|${audioType.lowercase()}|$formatBit|${codec.name}${if (isInput) "|in" else ""}"

    /**
     * Display text only. Input profiles get a leading arrow, and formatBit is printed in hex, e.g.
     * 16 prints as 0x10.
     */
    val label: String
        get() = "${if (isInput) "↑" else ""}t${streamType}/$audioType/0x${formatBit.toString(16)}" +
            "(${sampleRate}Hz,${codec.name},${latencyMs} ms)"
}
