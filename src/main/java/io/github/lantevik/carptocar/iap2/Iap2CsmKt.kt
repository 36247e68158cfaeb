@file:JvmName("Iap2CsmKt")

package io.github.lantevik.carptocar.iap2

/**
 * 若末字节是 NUL 终结符，返回其前缀，否则视为未终结返回 null。
 */
fun Iap2Csm.Param.asString(): String? {
    // An empty payload or one with no terminator gives null. A NUL before the last byte stays in
    // the string.
    if (value.isEmpty() || value.last() != 0.toByte()) return null
    return value.copyOf(value.size - 1).decodeToString()
}

/** 把 u16 数组按 2 字节大端解出（u16[]）。 */
fun Iap2Csm.Param.asU16List(): List<Int> =
    if (value.size % 2 != 0) {
        // An odd length throws instead of dropping the stray byte.
        throw IllegalArgumentException("u16[] payload has odd length")
    } else {
        List(value.size / 2) { i ->
            ((value[2 * i].toInt() and 0xFF) shl 8) or (value[2 * i + 1].toInt() and 0xFF)
        }
    }
