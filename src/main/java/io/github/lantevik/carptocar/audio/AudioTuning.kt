/*
 * Defines one audio tuning, RAW_SPF: adts off, spf 1024, no high-accuracy timestamps. Its detail
 * text is built from spf.
 */
package io.github.lantevik.carptocar.audio

enum class AudioTuning(val adts: Boolean, val spf: Int?, val highAccuracyTimestamps: Boolean) {
    RAW_SPF(false, 1024, false),
    ;

    val detail: String
        get() =
            when (this) {
                RAW_SPF -> "裸 AAC 帧 + spf=" + spf + " + 到达时间戳"
            }
}
