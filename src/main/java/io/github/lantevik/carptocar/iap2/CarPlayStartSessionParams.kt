/*
 * Turns raw CarPlay session-parameter bytes into strings or flags, returning null or false when
 * the input is absent.
 */
package io.github.lantevik.carptocar.iap2

/** CarPlay 会话参数字段解析。 */
object CarPlayStartSessionParams {
    /** 长度 6 的 MAC，或 7 字节（首字节为长度前缀 6）；全零视为无。 */
    fun bssid(raw: ByteArray?): String? {
        var b = raw ?: return null
        // Example: [6, a..f] drops the prefix and keeps the six MAC bytes.
        if (b.size == 7 && (b[0].toInt() and 0xFF) == 6) b = b.copyOfRange(1, 7)
        if (b.size != 6 || b.all { it == 0.toByte() }) return null
        // Formats the bytes as lowercase two-digit hex joined by colons.
        return b.joinToString(":") { "%02x".format(it.toInt() and 0xFF) }
    }
    /** 去掉首尾 NUL/空格，只留可打印 ASCII；为空则 null。 */
    fun sdkVersion(raw: ByteArray?): String? =
        raw?.toString(Charsets.UTF_8)?.trim('\u0000', ' ')
            ?.filter { it.code in 0x20..0x7E }?.ifEmpty { null }
    /** 首字节非零即为 true。 */
    fun mutualAuth(raw: ByteArray?): Boolean = (raw?.firstOrNull()?.toInt()?.and(0xFF) ?: 0) != 0
}
