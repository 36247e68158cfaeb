/*
 * Decodes Consumer-page HID report descriptors and Input reports into media usages, then maps each
 * usage to a log name and an Android media keycode. parseDescriptor walks the descriptor once to
 * build a KeyMap. The KeyMap then turns each incoming report into the usages currently pressed,
 * which callers can pass to nameOf and keyCodeFor. Every member is a pure function with no shared
 * state.
 */
package io.github.lantevik.carptocar.input

import android.view.KeyEvent

/**
 * Consumer 页（音乐/旋钮 Input report 解码）。纯解析/映射。
 *
 * | usage | 常见定义 | 映射 |
 * |-------|---------|------|
 * | 0xCD | Play/Pause    | KEYCODE_MEDIA_PLAY_PAUSE |
 * | 0xB0 | Play          | KEYCODE_MEDIA_PLAY       |
 * | 0xB1 | Pause         | KEYCODE_MEDIA_PAUSE      |
 * | 0xB9 | Stop          | KEYCODE_MEDIA_STOP       |
 * | 0xBC | Repeat        | (未映射)                 |
 * | 0xB3 | Fast Forward  | KEYCODE_MEDIA_FAST_FORWARD|
 * | 0xB4 | Rewind        | KEYCODE_MEDIA_REWIND     |
 * | 0xB5 | Next          | KEYCODE_MEDIA_NEXT       |
 * | 0xB6 | Previous      | KEYCODE_MEDIA_PREVIOUS   |
 */
object ConsumerKeys {

    private const val USAGE_PAGE_CONSUMER = 0x0C

    /**
     * 从 HID report descriptor 解析 Consumer(usagePage 0x0C) 集合内的 Usage 列表
     * 及其 Input 语义(阵列/位域)。未找到 Consumer 用法时返回 null。
     */
    fun parseDescriptor(descriptor: ByteArray): KeyMap? {
        val usages = ArrayList<Int>()
        // Array semantics are the default and change only when an Input item with the Data bit
        // clear is met.
        var isArray = true
        var pos = 0
        var consumerSeen = false
        var inConsumerCollection = false
        var usagePage = 0
        while (pos < descriptor.size) {
            val prefix = descriptor[pos].toInt() and 0xFF
            // Short-item prefix: the low two bits are the size code, bits 2-3 the type (0 main, 1
            // global, 2 local) and the high nibble the tag. Size code 3 means four data bytes, so
            // prefix 0x05 is size 1, type 1, tag 0, a one-byte Usage Page.
            val size = prefix and 0x03
            val type = (prefix ushr 2) and 0x03
            val tag = (prefix ushr 4) and 0x0F
            val dataLen = when (size) { 0 -> 0; 1 -> 1; 2 -> 2; else -> 4 }
            // A truncated item ends the scan instead of reading past the array, and whatever was
            // gathered is then judged by the final return.
            if (pos + 1 + dataLen > descriptor.size) break
            var value = 0
            // Data bytes are little-endian, so bytes 0xB0 0x00 give 0x00B0.
            for (i in 0 until dataLen) value = value or ((descriptor[pos + 1 + i].toInt() and 0xFF) shl (i * 8))
            pos += 1 + dataLen
            // Usages are kept only after a Collection opens while the Consumer page is current.
            // The first End Collection met inside it returns at once, including the end of a
            // nested collection, so everything after it is ignored.
            when {
                // Global Usage Page
                type == 1 && tag == 0 -> {
                    // consumerSeen stays true once set, even if a later Usage Page changes
                    // usagePage.
                    if (value == USAGE_PAGE_CONSUMER) consumerSeen = true
                    usagePage = value
                }
                // Global Logical Maximum: 不影响映射
                type == 1 && tag == 2 -> Unit
                // Local Usage
                type == 2 && tag == 0 -> if (inConsumerCollection && consumerSeen) usages.add(value)
                // Main Collection
                type == 0 && tag == 10 ->
                    if (!inConsumerCollection && usagePage == USAGE_PAGE_CONSUMER) inConsumerCollection = true
                // Main End Collection
                type == 0 && tag == 12 -> if (inConsumerCollection) return KeyMap(usages, isArray)
                // Main Input(Data): bit1 = 0 为 Array, 1 为 Variable
                type == 0 && tag == 8 && (value and 1) == 0 -> isArray = (value and 2) == 0
            }
        }
        // Reached with a non-empty list only when a Consumer collection was opened but the
        // descriptor ended before any End Collection.
        return if (consumerSeen && usages.isNotEmpty()) KeyMap(usages, isArray) else null
    }

    /** usage → 稳定名。日志字段取自此。 */
    fun nameOf(usage: Int): String = when (usage) {
        // Unknown usages fall through to a hex form, so 0xE9 becomes 未知(0xe9).
        0xCD -> "播放/暂停"
        0xB0 -> "播放"
        0xB1 -> "暂停"
        0xB9 -> "停止"
        0xBC -> "循环"
        0xB3 -> "快进"
        0xB4 -> "快退"
        0xB5 -> "下一首"
        0xB6 -> "上一首"
        else -> "未知(0x%02x)".format(usage)
    }

    /** usage → keycode(0=未映射)。 */
    fun keyCodeFor(usage: Int): Int = when (usage) {
        // Repeat, 0xBC, has a name in nameOf but falls to 0 here, so callers treat it as unmapped.
        0xCD -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        0xB0 -> KeyEvent.KEYCODE_MEDIA_PLAY
        0xB1 -> KeyEvent.KEYCODE_MEDIA_PAUSE
        0xB9 -> KeyEvent.KEYCODE_MEDIA_STOP
        0xB3 -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        0xB4 -> KeyEvent.KEYCODE_MEDIA_REWIND
        0xB5 -> KeyEvent.KEYCODE_MEDIA_NEXT
        0xB6 -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
        else -> 0
    }

    /** 解析出的 Consumer 槽位定义: 每个 Usage 槽的编号 + 上报语义(阵列/位域)。 */
    class KeyMap(val usages: List<Int>, val isArray: Boolean) {

        /** 把 report 值映射到 Usage(Array 模式才查表)。null=全释放/无该键。 */
        fun usageFor(reportValue: Int): Int? {
            // In array mode the value is an index into usages, so usages [0, 0xCD, 0xB5] with
            // value 2 gives 0xB5. Out-of-range indices and slots holding 0 give null, and in
            // variable mode the value is returned unchanged as the usage.
            if (reportValue == 0) return null                       // 0 = 无键按下
            return if (isArray) usages.getOrNull(reportValue)?.takeIf { it != 0 }
            else reportValue
        }

        /** 把 Input report payload 解码为**当前**按下的 Consumer Usage 集(多键同时)。 */
        fun usagesFor(report: ByteArray): List<Int> {
            // An empty payload reports nothing pressed in either mode.
            if (report.isEmpty()) return emptyList()
            if (isArray) {
                // Array 模式: byte0 = 当前按下的槽位索引(0=全释放), 一次一个键
                return listOfNotNull(usageFor(report[0].toInt() and 0xFF))
            }
            // 位域模式: byte i/8 bit i%8 = usages[i] 是否按下
            val out = ArrayList<Int>(usages.size)
            // Bit i, counted from the low bit of byte 0, flags usages[i]; usages [0xCD, 0xB5] with
            // report [0x02] gives [0xB5]. Bits past the end of the report count as released, and
            // usage 0 entries are skipped.
            usages.forEachIndexed { i, u ->
                val b = i / 8
                if (b < report.size && u != 0 &&
                    ((report[b].toInt() ushr (i % 8)) and 1) == 1
                ) out.add(u)
            }
            return out
        }
    }
}
