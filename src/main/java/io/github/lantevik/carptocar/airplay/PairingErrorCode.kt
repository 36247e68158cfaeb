/*
 * Numeric pairing error values with Chinese labels, used for messages and the UI.
 */
package io.github.lantevik.carptocar.airplay

/**
 * pair-setup / pair-verify 的 TLV Error 值。
 */
enum class PairingErrorCode(
    val code: Int,
    val label: String,
) {
    UNKNOWN(1, "未知错误"),
    AUTHENTICATION(2, "认证失败"),
    BACKOFF(3, "对端要求退避"),
    MAX_PEERS(4, "配对数已达上限"),
    MAX_TRIES(5, "尝试次数已用尽"),
    UNAVAILABLE(6, "暂时不可用"),
    BUSY(7, "对端忙"),
    ;

    companion object {
        /**
         * Null or unmatched values, such as 9, return null.
         */
        fun of(raw: Int?): PairingErrorCode? = entries.firstOrNull { it.code == raw }
    }
}
