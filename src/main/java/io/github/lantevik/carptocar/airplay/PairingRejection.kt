/*
 * Holds one rejection as a value that round-trips through a pipe-joined string for storage. decode
 * reverses encode and returns null instead of throwing on malformed input.
 */
package io.github.lantevik.carptocar.airplay

/**
 * 一次配对拒绝的不可变快照，用于跨连接记忆。
 */
data class PairingRejection(
    /** 接收端身份键（见 PairingMemory.receiverKey）。 */
    val receiverKey: String,
    val stage: PairingStage,
    val rawCode: Int,
    val atMillis: Long,
) {
    /**
     * The record expires once the TTL has fully elapsed. For example, a record made at 1000 with a
     * TTL of 900000 is expired from 901000 on.
     */
    fun expired(nowMillis: Long, ttlMillis: Long = PairingMemory.TTL_MS): Boolean =
        nowMillis - atMillis >= ttlMillis

    /** 存储格式："key|STAGE|code|atMillis"。 */
    fun encode(): String =
        listOf(receiverKey, stage.name, rawCode.toString(), atMillis.toString()).joinToString("|")

    companion object {
        fun decode(raw: String?): PairingRejection? {
            if (raw.isNullOrBlank()) return null
            val p = raw.split('|')
            if (p.size != 4) return null
            val stage = PairingStage.entries.find { it.name == p[1] } ?: return null
            val code = p[2].toIntOrNull() ?: return null
            val at = p[3].toLongOrNull() ?: return null
            return PairingRejection(p[0], stage, code, at)
        }
    }
}
