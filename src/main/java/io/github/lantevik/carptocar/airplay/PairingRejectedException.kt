/*
 * Reports a receiver's rejection as an IOException. Its message combines the stage label, the raw
 * Error value, the known label or an out-of-spec marker, and the optional State.
 */
package io.github.lantevik.carptocar.airplay

import java.io.IOException

/** 配对或验证被接收端拒绝。 */
class PairingRejectedException(
    val stage: PairingStage,
    val code: PairingErrorCode?,
    val rawCode: Int,
    val state: Int?,
) : IOException(
    "${stage.label} 被接收端拒绝：Error=$rawCode" +
        (code?.let { "（${it.label}）" } ?: "（规范外私有码）") +
        (state?.let { "，State=$it" } ?: ""),
) {
    // Recomputed from PairingPolicy on each read.
    val deterministic: Boolean get() = PairingPolicy.isDeterministic(stage, code)
}
