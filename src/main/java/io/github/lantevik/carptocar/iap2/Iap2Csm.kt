/*
 * Builds and splits iAP2 CSM frames and the length-prefixed parameters carried inside them, with
 * every header field written as a big-endian u16. encode wraps a finished body in a frame header,
 * and the param helpers build parameter blocks that are joined together to form that body. On the
 * receiving side, parseParams and the asString/asU16List extensions reverse the parameter
 * encoding. Parser is the only part that keeps state: it holds a byte buffer across offer calls,
 * resyncs on the 0x40 0x40 start word, and returns a frame only once all LENGTH bytes have
 * arrived.
 */
package io.github.lantevik.carptocar.iap2

/**
 * iAP2 传输层（Core Session Management）。
 *
 * 帧格式：`frame = START(2) | LENGTH(2) | MESSAGE_ID(2) | payload`，
 * `LENGTH` 含 6 字节帧头，整数格式**大端**，有效载荷在本层不透明。
 */
object Iap2Csm {

    /** 起始字 `0x40 0x40`，位于帧首 2 字节。 */
    const val START = 0x4040

    /** 帧头长度：START(2) + LENGTH(2) + MESSAGE_ID(2)。 */
    const val HEADER_BYTES = 6

    /** LENGTH 为 u16，一整条帧至多 65535 字节。 */
    const val MAX_FRAME_BYTES = 0xFFFF

    /** 一条完整 CSM 帧。[body] 是有效载荷（未解释的参数块）。 */
    data class Frame(val messageId: Int, val body: ByteArray) {
        /**
         * A data class compares ByteArray fields by reference, so equals and hashCode are
         * overridden to compare the body bytes by content.
         */
        override fun equals(other: Any?): Boolean =
            other is Frame && messageId == other.messageId && body.contentEquals(other.body)
        override fun hashCode(): Int = 31 * messageId + body.contentHashCode()
    }

    /** 构造 CSM 帧：START | LENGTH | MESSAGE_ID | body。 */
    fun encode(messageId: Int, body: ByteArray = ByteArray(0)): ByteArray {
        require(messageId in 0..0xFFFF) { "messageId must fit u16" }
        // LENGTH counts the 6 header bytes, so a 10-byte body is sent with LENGTH 16, and a body
        // can be at most 65529 bytes.
        val total = HEADER_BYTES + body.size
        require(total <= MAX_FRAME_BYTES) { "body too large" }
        return ByteArray(total).also {
            it.putU16(0, START)
            it.putU16(2, total)
            it.putU16(4, messageId)
            body.copyInto(it, HEADER_BYTES)
        }
    }

    /** 参数：`LENGTH(2, 含自身 4) | ID(2) | 有效载荷`。 */
    fun param(id: Int, value: ByteArray): ByteArray {
        require(id in 0..0xFFFF) { "paramId must fit u16" }
        // The parameter LENGTH includes its own 4 header bytes, so a one-byte u8 value gives a
        // total of 5, written as 00 05.
        val total = 4 + value.size
        return ByteArray(total).also {
            it.putU16(0, total)
            it.putU16(2, id)
            value.copyInto(it, 4)
        }
    }

    /**
     * Only the low 8 bits of value are kept.
     */
    fun u8(id: Int, value: Int): ByteArray = param(id, byteArrayOf(value.toByte()))

    /**
     * The high byte comes first, so 0x1234 is written as 12 34; any bits above 16 are dropped.
     */
    fun u16(id: Int, value: Int): ByteArray =
        param(id, byteArrayOf((value ushr 8).toByte(), value.toByte()))

    /**
     * Taking a Long lets unsigned values up to 0xFFFFFFFF fit, and only the low 32 bits are
     * written, high byte first.
     */
    fun u32(id: Int, value: Long): ByteArray = param(
        id,
        byteArrayOf(
            (value ushr 24).toByte(), (value ushr 16).toByte(),
            (value ushr 8).toByte(), value.toByte(),
        ),
    )

    /** UTF-8 + 必须有一个结尾 U+0000；禁止正文含 U+0000。 */
    fun string(id: Int, value: String): ByteArray {
        require('\u0000' !in value) { "NUL-terminated string must not contain U+0000" }
        // For example, "ab" becomes the value 61 62 00, which gives a parameter total of 7.
        return param(id, value.encodeToByteArray() + byteArrayOf(0))
    }

    /** u16 数组：每个元素两字节，大端拼接，无额外前缀。 */
    fun u16List(id: Int, values: IntArray): ByteArray {
        val out = ByteArray(2 * values.size)
        values.forEachIndexed { i, v ->
            out[2 * i] = (v ushr 8).toByte()
            out[2 * i + 1] = v.toByte()
        }
        return param(id, out)
    }

    /** 组参数：组内子参数为整个组载荷的**子块**，子参数自身的 LENGTH 含它自己的那 4 字节。 */
    fun group(id: Int, vararg children: ByteArray): ByteArray =
        param(id, children.fold(ByteArray(0)) { acc, c -> acc + c })

    /** 把一个参数区拆回其子参数列表（只切割，不验证；遇到不完整或畸形的参数即停）。 */
    fun parseParams(body: ByteArray): List<Param> {
        val out = mutableListOf<Param>()
        var o = 0
        // The loop runs while at least a full 4-byte parameter header remains; any shorter tail is
        // ignored without an error.
        while (o + 4 <= body.size) {
            val len = body.getU16(o)
            // A length below 4 could not cover its own header, and a length of 0 would never move
            // o forward, so either one ends the scan.
            if (len < 4 || o + len > body.size) break
            out += Param(body.getU16(o + 2), body.copyOfRange(o + 4, o + len))
            o += len
        }
        return out
    }

    /** 一个已解析的参数，[value] 为有效载荷原始字节。 */
    data class Param(val id: Int, val value: ByteArray) {
        override fun equals(other: Any?): Boolean =
            other is Param && id == other.id && value.contentEquals(other.value)
        override fun hashCode(): Int = 31 * id + value.contentHashCode()
    }

    /**
     * 把流式 CSM 字节解析成完整帧。
     *
     * 丢字节后以同步扫描恢复：依 [START] 找下一个帧头；`LENGTH < 6` 或 `> 65535`
     * 时丢掉首字节后重新扫描。
     */
    class Parser {
        /**
         * Holds the bytes not yet consumed between offer calls.
         */
        private var buffer = ByteArray(0)

        /** 传入新收到的字节，返回所有**已完整解析的帧**，不足一帧的留待下次。 */
        fun offer(chunk: ByteArray): List<Frame> {
            buffer += chunk
            val out = mutableListOf<Frame>()
            while (true) {
                val idx = indexOfStart(buffer)
                if (idx < 0) {
                    // 未找到起始字：只保留最后 1 字节（可能是半个起始字）。
                    buffer = buffer.takeLast(1).toByteArray()
                    return out
                }
                // Bytes before the start word are thrown away so that the header fields can be
                // read at fixed offsets.
                if (idx > 0) buffer = buffer.copyOfRange(idx, buffer.size)
                // Waits until a full 6-byte header has arrived before reading LENGTH.
                if (buffer.size < HEADER_BYTES) return out
                val length = buffer.getU16(2)
                // For example, a LENGTH of 0x0003 is rejected and one 0x40 is dropped, so the scan
                // starts again at the next byte.
                if (length < HEADER_BYTES || length > MAX_FRAME_BYTES) {
                    // 畸形长度：丢 1 字节继续扫描。
                    buffer = buffer.copyOfRange(1, buffer.size)
                    continue
                }
                // A partly received frame stays in the buffer and is completed by a later offer
                // call.
                if (buffer.size < length) return out
                // For example, the bytes 40 40 00 08 12 34 AA BB produce messageId 0x1234 and body
                // AA BB.
                out += Frame(buffer.getU16(4), buffer.copyOfRange(HEADER_BYTES, length))
                buffer = buffer.copyOfRange(length, buffer.size)
            }
        }

        /**
         * Scans linearly from index 0 for two 0x40 bytes in a row, returning -1 when fewer than 2
         * bytes are present.
         */
        private fun indexOfStart(a: ByteArray): Int {
            if (a.size < 2) return -1
            var i = 0
            val end = a.size - 2
            while (i <= end) {
                if (a[i] == 0x40.toByte() && a[i + 1] == 0x40.toByte()) return i
                i++
            }
            return -1
        }
    }

    /**
     * Each byte is masked with 0xFF so the sign of a byte such as 0xFF is not extended into the
     * result.
     */
    private fun ByteArray.getU16(offset: Int): Int =
        ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

    private fun ByteArray.putU16(offset: Int, value: Int) {
        this[offset] = (value ushr 8).toByte()
        this[offset + 1] = value.toByte()
    }
}

/**
 * 若末字节是 NUL 终结符，返回其前缀，否则视为未终结返回 null。
 */
fun Iap2Csm.Param.asString(): String? {
    // An empty or unterminated value gives null, and only the last NUL is removed, so a value of
    // 61 62 00 becomes "ab".
    if (value.isEmpty() || value.last() != 0.toByte()) return null
    return value.copyOf(value.size - 1).decodeToString()
}

/** 把 u16 数组按 2 字节大端解出（u16[]）。 */
fun Iap2Csm.Param.asU16List(): List<Int> =
    if (value.size % 2 != 0) {
        // An odd length throws instead of dropping a byte, while the 4 bytes 00 01 FF FF decode to
        // [1, 65535].
        throw IllegalArgumentException("u16[] payload has odd length")
    } else {
        List(value.size / 2) { i ->
            ((value[2 * i].toInt() and 0xFF) shl 8) or (value[2 * i + 1].toInt() and 0xFF)
        }
    }
