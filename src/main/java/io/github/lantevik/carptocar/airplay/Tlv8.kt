/*
 * Converts lists of type/value items to TLV8 bytes and back. `encode` writes headers and fragments
 * one after another and joins them. `decode` walks the header pairs and keeps one value per type,
 * rejoining continued fragments.
 */
package io.github.lantevik.carptocar.airplay

/**
 * HAP TLV8 编解码（纯函数，无 Android 依赖）。
 *
 * 格式：连续的 [Type: 1 字节][Length: 1 字节][Value]。
 * 单个 TLV 值上限 255 字节；更长的值拆成多段连续写出。相邻两个同类型 item
 * 之间插一个「分隔 TLV」(type=0xFF, length=0)。解码时把紧跟在 255 字节满段
 * 之后的同类型段拼回一个值。
 */
object Tlv8 {

    data class Item(val type: Int, val value: ByteArray)

    /** 编码一个 item 列表为 TLV8 字节流；列表为空时抛 UnsupportedOperationException。 */
    fun encode(items: List<Item>): ByteArray {
        val out = mutableListOf<ByteArray>()
        var prevType: Int? = null
        for (item in items) {
            // 相邻同类型 item 之间需插分隔 TLV。
            if (prevType != null && prevType == item.type) {
                out.add(byteArrayOf(SEPARATOR_TYPE.toByte(), 0))
            }
            var offset = 0
            while (true) {
                // A 600-byte value becomes fragments of 255, 255 and 90 bytes. An empty value
                // still writes one header with length 0.
                val chunkLen = minOf(MAX_FRAGMENT, item.value.size - offset)
                out.add(byteArrayOf(item.type.toByte(), chunkLen.toByte()))
                out.add(item.value.copyOfRange(offset, offset + chunkLen))
                offset += chunkLen
                if (offset >= item.value.size) break
            }
            prevType = item.type
        }
        // 合并所有小片段
        return out.reduce { acc, chunk -> acc + chunk }
    }

    /**
     * 解码 TLV8 字节流到 Map<type, value>。
     * 上一段是 255 字节满段且类型相同时，本段接到已有值后面。
     */
    fun decode(buffer: ByteArray): Map<Int, ByteArray> {
        val out = HashMap<Int, ByteArray>()
        var i = 0
        var prevType: Int? = null
        var prevLen = 0
        // At least two header bytes must remain.
        while (i + 2 <= buffer.size) {
            val type = buffer[i].toInt() and 0xFF
            val len = buffer[i + 1].toInt() and 0xFF
            i += 2
            // A value that runs past the end stops decoding; items read before it are kept.
            if (i + len > buffer.size) break
            val value = buffer.copyOfRange(i, i + len)
            i += len
            // 拼接条件：类型相同且上一段是 255 字节的满段（即被截断的值）。
            if (prevType != null && type == prevType && prevLen == MAX_FRAGMENT) {
                val existing = out[type] ?: ByteArray(0)
                // Fragments of 255 and 90 bytes join into one 345-byte value.
                out[type] = existing + value
            } else {
                // A separator sets `prevType` to 0xFF, so the next same-type item replaces the
                // stored value. Repeats that are not adjacent also keep only the last one.
                out[type] = value
            }
            prevType = type
            prevLen = len
        }
        return out
    }

    private const val MAX_FRAGMENT = 255
    private const val SEPARATOR_TYPE = 0xFF

    // HAP TLV 类型常量
    const val TYPE_METHOD = 0x00
    const val TYPE_IDENTIFIER = 0x01
    const val TYPE_SALT = 0x02
    const val TYPE_PUBLIC_KEY = 0x03
    const val TYPE_PROOF = 0x04
    const val TYPE_ENCRYPTED_DATA = 0x05
    const val TYPE_STATE = 0x06
    const val TYPE_ERROR = 0x07
    const val TYPE_SIGNATURE = 0x0A
}
