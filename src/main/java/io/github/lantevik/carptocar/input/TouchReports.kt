/*
 * Parses Digitizer Input reports into per-slot Contact records holding X, Y and a down flag, using
 * either a single-contact 5-byte layout or a two-slot layout of 6 bytes per slot. The layout can
 * be chosen from a report descriptor with formatFromDescriptor, from a characteristic UUID with
 * parseByUuid, or from the report length with parse. Every path ends in parseSingleTouch or
 * parseMultiSlot, which share the little-endian reader. No state is kept between calls.
 */
package io.github.lantevik.carptocar.input

/**
 * Touch(Digitizer 页 0x0D) Input report 解析: 单触 5B, 双槽 12B。纯解析, 无 Android 依赖。
 *   - 双槽: 每槽 6 字节, byte1=flag(1=落笔), byte2-3=X, byte4-5=Y → [parseMultiSlot]
 *   - 单触: byte0 bit0=落笔, byte1-2=X, byte3-4=Y → [parseSingleTouch]
 */

object TouchReports {
    /** 触摸特征 UUID 标识, 按双槽格式解析。 */
    const val TOUCH_UUID_HEX = "2a2a2a2a"
    /** 旋钮特征 UUID 标识。 */
    const val KNOB_UUID_HEX = "2a2a2a2b"

    enum class Format { MULTI_SLOT, SINGLE_ABSOLUTE }

    /**
     * slot is 0 in single-touch mode and 0 or 1 in two-slot mode. The coordinates are raw unsigned
     * 16-bit report values, 0 to 65535, with no scaling.
     */
    data class Contact(val slot: Int, val xPixels: Int, val yPixels: Int, val down: Boolean)

    private const val SLOTS = 2
    private const val BYTES_PER_FINGER = 6

    /**
     * 从 HID report descriptor 推断触摸报文格式。
     * 需含 Digitizer 用法页及 16 位字段; 按 Finger 用法出现次数区分单触/多槽。
     */
    fun formatFromDescriptor(descriptor: ByteArray): Format? {
        // Only two facts are kept: whether any Usage Page is Digitizer (0x0D) and whether any
        // Report Size is 16 bits. Neither fact is tied to a particular collection.
        var pos = 0; var hasTouchPage = false; var hasU16Field = false
        while (pos < descriptor.size) {
            val prefix = descriptor[pos].toInt() and 0xFF
            val size = prefix and 0x03
            val type = (prefix ushr 2) and 0x03
            val tag = (prefix ushr 4) and 0x0F
            val dataLen = when (size) { 0 -> 0; 1 -> 1; 2 -> 2; else -> 4 }
            if (pos + 1 + dataLen > descriptor.size) break
            var value = 0
            for (i in 0 until dataLen) value = value or ((descriptor[pos + 1 + i].toInt() and 0xFF) shl (i * 8))
            pos += 1 + dataLen
            if (type == 1 && tag == 0) { if (value == 0x0D) hasTouchPage = true }   // Usage Page (Digitizer)
            else if (type == 1 && tag == 7 && value == 0x10) hasU16Field = true   // Report Size 16
        }
        if (!hasTouchPage) return null
        if (!hasU16Field) return null
        // The byte pair is counted across the raw descriptor rather than per parsed item. Zero or
        // one hit gives SINGLE_ABSOLUTE, and two or more give MULTI_SLOT.
        val usages = countOccurrences(descriptor, byteArrayOf(0x09, 0x22)) // Usage(Finger) 出现次数
        return if (usages <= 1) Format.SINGLE_ABSOLUTE else Format.MULTI_SLOT
    }

    private fun countOccurrences(hay: ByteArray, needle: ByteArray): Int {
        var n = 0; var i = 0
        // Matches never overlap, because a hit skips the whole needle. A needle longer than the
        // haystack gives 0.
        while (i <= hay.size - needle.size) {
            var match = true
            for (j in needle.indices) if (hay[i + j] != needle[j]) { match = false; break }
            if (match) { n++; i += needle.size } else i++
        }
        return n
    }

    /** 未指定格式时按 report 长度选格式。 */
    fun parse(report: ByteArray, format: Format? = null): List<Contact>? {
        // With no format given, 5 bytes means single touch and 12 or more means two slots. Any
        // other length, such as 8, returns null rather than an empty list.
        val fmt = format ?: when (report.size) {
            5 -> Format.SINGLE_ABSOLUTE
            in 12..Int.MAX_VALUE -> Format.MULTI_SLOT
            else -> return null
        }
        return when (fmt) {
            Format.SINGLE_ABSOLUTE -> parseSingleTouch(report)
            Format.MULTI_SLOT -> parseMultiSlot(report)
        }
    }

    /** 按特征 UUID 选报文格式: 触摸特征走双槽, 其余按长度。 */
    fun parseByUuid(uuid: String?, report: ByteArray): List<Contact>? {
        return when (uuid) {
            // The touch UUID always takes the two-slot path, so a short report there yields an
            // empty list, not null.
            TOUCH_UUID_HEX -> parseMultiSlot(report)
            else -> parse(report) // 未知特征: 按长度
        }
    }

    /** 2 槽 × 6 字节: [0 id][1 flag][2-3 X][4-5 Y]。 */
    fun parseMultiSlot(report: ByteArray): List<Contact> {
        // Bytes past the first 12 are ignored.
        if (report.size < BYTES_PER_FINGER * SLOTS) return emptyList()
        val contacts = ArrayList<Contact>(SLOTS)
        for (i in 0 until SLOTS) {
            val base = i * BYTES_PER_FINGER
            // Only a flag of exactly 1 counts as down. The id byte at offset 0 is never read, so
            // the slot number comes from position alone.
            val down = (report[base + 1].toInt() and 0xFF) == 0x01
            val x = readU16Le(report, base + 2)
            val y = readU16Le(report, base + 4)
            contacts.add(Contact(i, x, y, down))
        }
        return contacts
    }

    /** 单触: byte0 bit0 落笔, [1,2]=X [3,4]=Y。 */
    fun parseSingleTouch(report: ByteArray): List<Contact> {
        if (report.size < 5) return emptyList()
        // Only bit 0 is tested, so the higher bits of byte 0 never affect down.
        val down = (report[0].toInt() and 0x01) != 0
        val x = readU16Le(report, 1)
        val y = readU16Le(report, 3)
        return listOf(Contact(0, x, y, down))
    }

    /**
     * Low byte first, so bytes 0x20 0x03 give 0x0320, which is 800.
     */
    private fun readU16Le(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
}
