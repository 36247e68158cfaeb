package io.github.lantevik.carptocar.airplay

/**
 * 配对排障信息。
 */
data class PairingTrouble(
    val stage: PairingStage,
    val code: PairingErrorCode?,
    val rawCode: Int,
    val deterministic: Boolean,
    val advice: String,
) {
    /** 界面标签："pair-verify Error=2（认证失败）"。 */
    val text: String
        get() = "${stage.label} Error=${rawCode}${code?.let { "（${it.label}）" } ?: ""}"
}
