/*
 * Encodes a tree of plain values into bplist00 bytes and decodes such bytes back into Kotlin
 * values. On the encode side, countObjects fixes the reference width and encodeObject flattens the
 * tree depth-first into a list of object byte arrays. encode then writes the magic, those objects,
 * the offset table and the trailer, and makeRootFirst moves the root object to offset 8. On the
 * decode side, parse validates the trailer and builds the offset table, then parseObject walks
 * references recursively, sharing one memo per parse for reuse and cycle detection. parseRecovered
 * wraps parse and retries with up to eight trailing bytes removed.
 */
package io.github.lantevik.carptocar.airplay

import java.io.ByteArrayOutputStream

/**
 * 最小的 bplist00 二进制属性列表编解码，只支持这些朴素类型：null、布尔、整型、浮点、
 * 字节串、字符串、数组、字典。
 *
 * 编码侧把根对象重排到紧跟文件头的首个对象位置（见 [makeRootFirst]）；解码侧按 trailer
 * 里的 topObject 定位根对象，位置不限。
 */
object BinaryPlist {

    /**
     * Caps both the trailer's object count and every decoded length field at 1,048,576, so a
     * corrupt count fails with IllegalArgumentException before any large allocation.
     */
    private const val MAX_OBJECTS = 1 shl 20
    /**
     * Sentinel placed in the decode memo while an object is still being parsed; it is compared by
     * identity, so no decoded value can match it.
     */
    private val PARSING = Any()

    /**
     * 编码一个由 null/[Boolean]/[Int]/[Long]/[Double]/[ByteArray]/[String]/[List]/[Map] 组成的值树。
     */
    fun encode(value: Any?): ByteArray {
        val objects = ArrayList<ByteArray>()
        // encodeObject adds exactly one entry per node, with no sharing, so objects.size ends
        // equal to countObjects(value). Passing that total in advance lets containers choose their
        // reference width before all objects exist. Children are appended before their parent, so
        // the root gets the last index.
        val rootIndex = encodeObject(value, objects, countObjects(value))

        val offsets = IntArray(objects.size)
        // Offsets accumulate: objects of 2, 3 and 5 bytes start at 8, 10 and 13, and the offset
        // table then starts at 18.
        var offset = 8 // after the "bplist00" magic
        objects.forEachIndexed { i, obj ->
            offsets[i] = offset
            offset += obj.size
        }
        val offsetTableOffset = offset

        fun intBytes(n: Int): Int = when {
            n < 0x100 -> 1; n < 0x10000 -> 2; n < 0x1_0000_0000L -> 4; else -> 8
        }
        val offsetSize = intBytes(offsetTableOffset)
        // Uses the same 1/2/4 thresholds as refsToBytes, so the trailer's refSize matches the
        // width written inside arrays and dicts.
        val refSize = intBytes(objects.size)

        val out = ByteArrayOutputStream(offsetTableOffset + objects.size * offsetSize + 32)
        out.write("bplist00".toByteArray(Charsets.US_ASCII))
        objects.forEach { out.write(it) }
        offsets.forEach { writeUint(out, it.toLong(), offsetSize) }
        // trailer: 5 unused bytes, sortVersion, offsetIntSize, objectRefSize, then
        // three big-endian 8-byte values.
        out.write(ByteArray(6))
        out.write(offsetSize)
        out.write(refSize)
        writeUint(out, objects.size.toLong(), 8)
        writeUint(out, rootIndex.toLong(), 8)
        writeUint(out, offsetTableOffset.toLong(), 8)
        // The root is always last here, so makeRootFirst moves it unless it is the only object.
        // The trailer's root index stays valid because references are indices, not offsets.
        return makeRootFirst(out.toByteArray())
    }

    /**
     * 解码语义不动，重排对象把根对象挪到紧跟文件头的位置（偏移 8），偏移表随之重映射。
     * 数据不合要求或根已在首位时原样返回。
     */
    private fun makeRootFirst(bytes: ByteArray): ByteArray {
        // 41 bytes is the 8-byte magic, at least one object byte and the 32-byte trailer. Every
        // failed check returns the input unchanged instead of throwing.
        if (bytes.size < 41 ||
            !bytes.copyOfRange(0, 8).contentEquals("bplist00".toByteArray(Charsets.US_ASCII))) return bytes
        val trailer = bytes.size - 32
        val offsetIntSize = bytes[trailer + 6].toInt() and 0xFF
        if (offsetIntSize != 1 && offsetIntSize != 2 && offsetIntSize != 4 && offsetIntSize != 8) return bytes
        val numObjects = readUint(bytes, trailer + 8, 8).toInt()
        val top = readUint(bytes, trailer + 16, 8).toInt()
        val offsetTableOffset = readUint(bytes, trailer + 24, 8).toInt()
        if (top >= numObjects || offsetTableOffset < 9 || offsetTableOffset + numObjects * offsetIntSize.toLong() > trailer) return bytes
        val rootOffset = readUint(bytes, offsetTableOffset + top * offsetIntSize, offsetIntSize).toInt()
        if (rootOffset !in 8 until offsetTableOffset) return bytes
        if (rootOffset == 8) return bytes // 根已在首位（恒等）
        // 找出根对象的结束位置：根之后最近的对象起点，没有则为偏移表起点。
        var end = offsetTableOffset
        for (i in 0 until numObjects) {
            val objectOffset = readUint(bytes, offsetTableOffset + i * offsetIntSize, offsetIntSize).toInt()
            if (objectOffset !in 8 until offsetTableOffset) return bytes
            if (objectOffset > rootOffset) end = minOf(end, objectOffset)
        }
        // The shift equals the root's byte length; for example, a root at 20 whose next object or
        // the offset table starts at 25 gives shift 5.
        val shift = end - rootOffset
        if (shift <= 0) return bytes
        val out = bytes.copyOf()
        // Continuing that example, root bytes 20..24 move to 8..12 and the old bytes 8..19 move to
        // 13..24, so an object at 12 ends up at 17. Bytes from end onward, and references inside
        // containers, are not touched.
        bytes.copyInto(out, 8, rootOffset, rootOffset + shift)
        bytes.copyInto(out, 8 + shift, 8, 8 + (end - 8 - shift))
        // 重映射偏移表：根归位 8，原先在根之前的对象后移。
        for (i in 0 until numObjects) {
            // Old offsets are read from bytes, not out, so each entry keeps its original value
            // even after earlier entries have been rewritten.
            val entry = offsetTableOffset + i * offsetIntSize
            val old = readUint(bytes, entry, offsetIntSize).toInt()
            val newOffset = when {
                i == top -> 8
                old < rootOffset -> old + shift // 移过去的（8, rootOffset）段
                else -> old             // ≥ rootOffset 的没动
            }
            writeUint(out, newOffset.toLong(), offsetIntSize, entry)
        }
        return out
    }

    /**
     * Writes the low size bytes of value big-endian in place; used only to rewrite offset table
     * entries.
     */
    private fun writeUint(into: ByteArray, value: Long, size: Int, offset: Int) {
        for (i in size - 1 downTo 0) {
            into[offset + size - 1 - i] = (value ushr (8 * i)).toByte()
        }
    }

    /**
     * Counts every node, including dict keys; a value that appears twice is counted twice,
     * matching encodeObject.
     */
    private fun countObjects(value: Any?): Int = 1 + when (value) {
        is List<*> -> value.sumOf { countObjects(it) }
        is Map<*, *> -> value.keys.sumOf { countObjects(it) } + value.values.sumOf { countObjects(it) }
        else -> 0
    }

    /** 把一个值编码为 objects 中的一个条目（先编码子项）；返回其索引。 */
    private fun encodeObject(value: Any?, objects: ArrayList<ByteArray>, total: Int): Int {
        val bytes: ByteArray = when (value) {
            null -> byteArrayOf(0x00)
            is Boolean -> byteArrayOf(if (value) 0x09 else 0x08)
            is Int -> encodeInt(value.toLong())
            is Long -> encodeInt(value)
            is Double -> byteArrayOf(0x23) + java.nio.ByteBuffer.allocate(8).putDouble(value).array()
            is ByteArray -> byteArray(value, marker = 0x40)
            is String -> string(value)
            is List<*> -> {
                val refs = value.map { encodeObject(it, objects, total) }
                byteArray(refsToBytes(refs, total), marker = 0xA0, count = refs.size)
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = value as Map<String, Any?>
                // Keys and values come from the same map iteration, so key j pairs with value j.
                // The body holds all key refs and then all value refs, which parse reads back at
                // positions j and count + j.
                val keys = map.keys.map { encodeObject(it, objects, total) }
                val vals = map.values.map { encodeObject(it, objects, total) }
                // The count is the number of entries, not the number of references.
                byteArray(refsToBytes(keys + vals, total), marker = 0xD0, count = map.size)
            }
            else -> throw IllegalArgumentException("不支持的 plist 类型 ${value::class.java.simpleName}")
        }
        objects.add(bytes)
        return objects.size - 1
    }

    private fun string(value: String): ByteArray {
        val ascii = value.all { it.code < 0x80 }
        return if (ascii) {
            val data = value.toByteArray(Charsets.US_ASCII)
            byteArray(marker = 0x50, payload = data)
        } else {
            val data = value.toByteArray(Charsets.UTF_16BE)  // utf-16 big endian
            // The count is value.length in UTF-16 code units, so a character outside the BMP
            // counts as two; this matches the count * 2 bytes the decoder reads.
            byteArray(marker = 0x60, payload = data, count = value.length)
        }
    }

    private fun encodeInt(value: Long): ByteArray {
        // Negative values fail every range and take 8 bytes. For example, 300 exceeds 0x7F, so it
        // is written as 0x11 0x01 0x2C.
        val size = when {
            value in 0..0x7F -> 1
            value in 0..0x7FFF -> 2
            value in 0..0x7FFF_FFFFL -> 4
            else -> 8
        }
        val fill = 0x10 or Integer.numberOfTrailingZeros(size) // log2(size) in low nibble
        return byteArrayOf(fill.toByte()) + toBytes(value, size)
    }

    /** 带可选扩展计数的对象头（count < 15 时内联）。 */
    private fun byteArray(payload: ByteArray, marker: Int, count: Int = payload.size): ByteArray {
        // A 20-byte data payload gets the header 0x4F 0x10 0x14: the nibble 0xF says the count
        // follows as an int object.
        return if (count < 0x0F) byteArrayOf((marker or count).toByte()) + payload
        else byteArrayOf((marker or 0x0F).toByte()) + encodeInt(count.toLong()) + payload
    }

    private fun refsToBytes(refs: List<Int>, objectCount: Int): ByteArray {
        val size = if (objectCount < 0x100) 1 else if (objectCount < 0x10000) 2 else 4
        val out = ByteArray(refs.size * size)
        refs.forEachIndexed { i, ref ->
            for (b in 0 until size) out[i * size + b] = (ref ushr (8 * (size - 1 - b))).toByte()
        }
        return out
    }

    /**
     * Keeps only the low size bytes, big-endian.
     */
    private fun toBytes(value: Long, size: Int): ByteArray {
        val out = ByteArray(size)
        for (i in 0 until size) out[i] = (value ushr (8 * (size - 1 - i))).toByte()
        return out
    }

    private fun writeUint(out: ByteArrayOutputStream, value: Long, size: Int) {
        // ByteArrayOutputStream.write(Int) keeps only the low 8 bits, so each call emits one byte.
        for (i in size - 1 downTo 0) out.write((value ushr (8 * i)).toInt())
    }

    /**
     * 解码一个二进制属性列表；失败时逐字节裁掉尾部（最多 8 字节）再试，成功则在
     * [ParseResult.note] 里说明裁掉了几个字节。无法恢复时抛 IllegalArgumentException，
     * 其他异常也包装成 IllegalArgumentException。
     */
    fun parseRecovered(bytes: ByteArray): ParseResult {
        val first = runCatching { parse(bytes) }
        first.getOrNull()?.let { return ParseResult(it, null) }
        // A parse that succeeds with a null root returns a null value and no note.
        if (first.isSuccess) return ParseResult(null, null)
        // The error thrown at the end is always the one from the untrimmed attempt; errors from
        // the retries are discarded.
        val lastError: Throwable = first.exceptionOrNull() ?: IllegalArgumentException("解析失败")
        // 逐字节裁掉尾部，最多八步。
        if (bytes.size >= 48) {
            // For example, a 100-byte body whose valid plist ends at byte 97 fails untrimmed and
            // succeeds at drop 3, with the note reporting 3 bytes.
            for (drop in 1..8) {
                // 剩余不足 40 字节时停止。
                if (bytes.size - drop < 40) break
                val r = runCatching { parse(bytes.copyOfRange(0, bytes.size - drop)) }
                if (r.isSuccess) return ParseResult(r.getOrNull(), "尾部多 $drop 字节（裁掉后解析成功）")
            }
        }
        // Any other Throwable, errors included since runCatching catches them, is rethrown as
        // IllegalArgumentException carrying the class name and message.
        if (lastError is IllegalArgumentException) throw lastError
        throw IllegalArgumentException("${lastError.javaClass.simpleName}: ${lastError.message}")
    }

    /** [parseRecovered] 的结果；[note] 非空表示裁掉尾部多余字节后才解析成功。 */
    class ParseResult(val value: Any?, val note: String?)

    fun parse(bytes: ByteArray): Any? {
        /**
         * 40 bytes is the magic plus the 32-byte trailer.
         */
        require(bytes.size >= 40) { "plist 太短（${bytes.size} 字节）" }
        val magic = "bplist00".toByteArray(Charsets.US_ASCII)
        require(bytes.copyOfRange(0, 8).contentEquals(magic)) {
            "不是 bplist00（首 8 字节 ${bytes.take(8).joinToString(" ") { "%02x".format(it) }}）"
        }
        val trailer = bytes.size - 32
        val offsetIntSize = bytes[trailer + 6].toInt() and 0xFF
        val objectRefSize = bytes[trailer + 7].toInt() and 0xFF
        val numObjects = readUint(bytes, trailer + 8, 8)
        val top = readUint(bytes, trailer + 16, 8)
        val offsetTableOffset = readUint(bytes, trailer + 24, 8)
        @Suppress("SpellCheckingInspection")
        val dbg = "trailer{offsetIntSize=$offsetIntSize objectRefSize=$objectRefSize " +
            "numObjects=$numObjects topObject=$top offsetTableOffset=$offsetTableOffset body=${bytes.size}B}"
        require(offsetIntSize in 1..8 && objectRefSize in 1..8) { "trailer 字段不合法 $dbg" }
        require(numObjects in 1..MAX_OBJECTS.toLong()) { "对象数非法 $dbg" }
        require(top < numObjects) { "根对象下标越界 $dbg" }
        /**
         * Individual offsets are not range-checked here. A bad one surfaces inside parseObject as
         * IndexOutOfBoundsException or IllegalArgumentException.
         */
        require(offsetTableOffset >= 9 &&
            offsetTableOffset + numObjects * offsetIntSize <= bytes.size - 32
        ) { "偏移表越界 $dbg" }

        val n = numObjects.toInt()
        val objectOffsets = IntArray(n) {
            readUint(bytes, offsetTableOffset.toInt() + it * offsetIntSize, offsetIntSize).toInt()
        }

        return try {
            // The root is parsed directly with an empty memo; only objects reached through
            // references are memoized.
            parseObject(bytes, objectOffsets[top.toInt()], objectRefSize, objectOffsets)
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: IndexOutOfBoundsException) {
            throw IllegalArgumentException("读取越界（$dbg，${e.message}）")
        } catch (e: NegativeArraySizeException) {
            throw IllegalArgumentException("长度字段为负（$dbg）")
        } catch (e: OutOfMemoryError) {
            throw IllegalArgumentException("长度字段过大（$dbg）")
        }
    }

    private fun parseObject(
        bytes: ByteArray, offset: Int, refSize: Int, offsets: IntArray, parsed: HashMap<Int, Any?> = HashMap(),
    ): Any? {
        // The high nibble selects the type; the low nibble holds a size, count or value.
        val marker = bytes[offset].toInt() and 0xFF
        val type = marker shr 4
        val info = marker and 0x0F

        fun length(): Pair<Int, Int> {
            // returns (count, offset-after-header); a nibble of 0xF means the count
            // is encoded as the next object.
            if (info != 0x0F) return info to offset + 1
            require(offset + 1 < bytes.size) { "长度字节缺失（offset=$offset body=${bytes.size}B）" }
            val countMarker = bytes[offset + 1].toInt() and 0xFF
            require(countMarker shr 4 == 0x1) { "期望长度 int 对象，得到 0x${Integer.toHexString(countMarker)}（offset=$offset 上下文=${bytes.copyOfRange(offset, minOf(offset + 8, bytes.size)).joinToString(" ") { "%02x".format(it) }}）" }
            // For the header 0x4F 0x10 0x14, the width is 1 and the count is 20, with data at
            // offset + 3. A count-marker nibble above 3 gives a width over 8, which readUint
            // rejects.
            val countSize = 1 shl (countMarker and 0x0F)
            val count = readUint(bytes, offset + 2, countSize)
            require(count in 0..MAX_OBJECTS.toLong()) { "长度字段非法（count=$count offset=$offset）" }
            return count.toInt() to offset + 2 + countSize
        }

        // 共享的子对象只解析一次；引用到仍在解析中的祖先即循环。
        fun child(ref: Int): Any? {
            // The memo is keyed by byte offset, so every reference to the same offset returns the
            // same decoded instance.
            val at = offsets[ref]
            parsed[at]?.let { require(it !== PARSING) { "对象循环引用（offset=$at）" }; return it }
            parsed[at] = PARSING
            return parseObject(bytes, at, refSize, offsets, parsed).also { parsed[at] = it }
        }

        return when (type) {
            0x0 -> when (info) {
                0x8 -> false
                0x9 -> true
                else -> null // 0x0 null, 0xF fill
            }
            // Always returns a Long. An 8-byte value with its top bit set comes back negative, and
            // a nibble above 3 is rejected by readUint.
            0x1 -> readUint(bytes, offset + 1, 1 shl info) // int
            0x2 -> when (info) {
                2 -> Float.fromBits(readUint(bytes, offset + 1, 4).toInt()).toDouble()
                3 -> Double.fromBits(readUint(bytes, offset + 1, 8))
                else -> null
            } // real
            // Returned as a plain Double, with no conversion to a date type.
            0x3 -> Double.fromBits(readUint(bytes, offset + 1, 8)) // date
            0x4 -> length().let { (count, at) -> bytes.copyOfRange(at, at + count) } // data
            0x5 -> length().let { (count, at) -> String(bytes, at, count, Charsets.US_ASCII) } // ASCII
            0x6 -> length().let { (count, at) -> String(bytes, at, count * 2, Charsets.UTF_16BE) } // utf-16 BE
            0x7 -> length().let { (count, at) -> String(bytes, at, count, Charsets.UTF_8) } // utf-8
            // The UID is info + 1 bytes, returned as a Long.
            0x8 -> readUint(bytes, offset + 1, info + 1) // UID
            // Sets decode to List just like arrays, keeping order and duplicates.
            0xA, 0xC -> length().let { (count, at) ->
                List(count) { j ->
                    child(readUint(bytes, at + j * refSize, refSize).toInt())
                }
            } // array / set
            // 原样返回标记之后的 info + 1 个字节（不超出数据末尾）
            0xB -> (offset + 1).let { start -> bytes.copyOfRange(start, minOf(info + 1 + start, bytes.size)) }
            // Keys are stringified with toString and a null key becomes "#j". Keys that stringify
            // alike overwrite each other, so the map can hold fewer than count entries.
            0xD -> length().let { (count, at) ->
                val map = LinkedHashMap<String, Any?>(count)
                for (j in 0 until count) {
                    val keyRef = readUint(bytes, at + j * refSize, refSize).toInt()
                    val valRef = readUint(bytes, at + (count + j) * refSize, refSize).toInt()
                    val key = child(keyRef)
                    val value = child(valRef)
                    map[key?.toString() ?: "#$j"] = value
                }
                map // dict
            }
            else -> null
        }
    }

    /**
     * Accumulates big-endian unsigned bytes. A size of 0 returns 0, and 8 bytes with the top bit
     * set yield a negative Long.
     */
    private fun readUint(bytes: ByteArray, offset: Int, size: Int): Long {
        require(size in 0..8) { "读取宽度非法（size=$size offset=$offset）" }
        require(offset in 0..bytes.size && offset + size <= bytes.size) {
            "读取越界（offset=$offset size=$size body=${bytes.size}B）——trailer 与报文实际长度不一致时会出现"
        }
        var value = 0L
        for (i in 0 until size) value = (value shl 8) or (bytes[offset + i].toLong() and 0xFF)
        return value
    }
}
