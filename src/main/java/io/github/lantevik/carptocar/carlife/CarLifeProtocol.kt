/*
 * Builds and parses CarLife control traffic: it holds the TCP port numbers and message-type codes,
 * frames payloads behind big-endian headers, and encodes or decodes protobuf payloads by hand.
 * Outgoing messages are built by the message helpers from pbVarint, pbString and pbBytes fields.
 * The result is wrapped by packCommand (8-byte header) or packStream (12-byte header) together
 * with one of the type codes. Incoming MD_MODULE_STATUS and MD_MEDIA_INFO payloads go through
 * parseModuleStatus and parseMediaInfoList, which read only the tags they expect. The object keeps
 * no mutable state, so its functions do not depend on the order of earlier calls.
 */
package io.github.lantevik.carptocar.carlife

/**
 * CarLife wire-protocol constants, packet framing and the protobuf encoders/decoders for the
 * control messages.
 */
object CarLifeProtocol {

    // --- TCP ports -------------------------------------------------------------------------

    /** Command / control. */
    const val PORT_CMD = 7240

    /** Media. */
    const val PORT_MEDIA = 9240

    /** Video. */
    const val PORT_VIDEO = 8240

    /** Touch input. */
    const val PORT_TOUCH = 9340

    /** Data. */
    const val PORT_DATA = 9440

    const val PORT_TTS = 9241   // TTS
    const val PORT_VR = 9242    // voice recognition

    // --- Command header (8 bytes, big-endian): `(u16 payload_len, u16 0, u32 type)` ----------

    fun packCommand(serviceType: Int, payload: ByteArray): ByteArray {
        // Header and payload share one array; for example, a 5-byte HEARTBEAT payload gets the
        // header 00 05 00 00 00 02 00 02.
        val buf = ByteArray(8 + payload.size)
        // writeU16 keeps only the low 16 bits of the size, so this length field describes payloads
        // of at most 65535 bytes.
        writeU16(buf, 0, payload.size)
        // Bytes 2 and 3 are always zero.
        writeU16(buf, 2, 0)
        writeU32(buf, 4, serviceType)
        System.arraycopy(payload, 0, buf, 8, payload.size)
        return buf
    }

    /** Stream header (12 bytes, big-endian): `(payload_len, seq, type)`. */
    fun packStream(seq: Int, serviceType: Int, payload: ByteArray): ByteArray {
        // Unlike packCommand, the length here is a full 32-bit field, and a sequence number sits
        // between the length and the type.
        val buf = ByteArray(12 + payload.size)
        writeU32(buf, 0, payload.size)
        writeU32(buf, 4, seq)
        writeU32(buf, 8, serviceType)
        System.arraycopy(payload, 0, buf, 12, payload.size)
        return buf
    }

    // --- TYPE_ codes (commands) -------------------------------------------------------------

    const val HEARTBEAT = 0x20002
    const val TOUCH_ACTION = 0x68001
    const val TOUCH_DOWN = 0x68002
    const val TOUCH_UP = 0x68003
    const val TOUCH_MOVE = 0x68004

    // MD_* message types
    const val MD_INFO = 0x10004
    const val MD_VERSION_MATCH = 0x10002
    const val MD_VIDEO_ENC_INIT = 0x10008
    const val VIDEO_ENC_DONE = 0x1000F
    const val MD_FEATURE_CONFIG = 0x10051
    const val MD_FEATURE_CONFIG_DONE = 0x10022
    const val MD_MODULE_STATUS = 0x10026
    const val MD_MEDIA_INFO = 0x10035
    const val MD_MEDIA_PROGRESS = 0x10036
    const val MD_VIDEO_FRAME_RATE_DONE = 0x1000D

    // HU_* message types
    const val HU_PROTOCOL_VERSION = 0x18001
    const val HU_INFO = 0x18003
    const val HU_STATISTICS = 0x18027
    const val HU_VIDEO_ENC_INIT = 0x18007
    const val VIDEO_ENC_START = 0x18009
    const val HU_VIDEO_ENC_PAUSE = 0x1800A
    const val HU_VIDEO_ENC_RESET = 0x1800B
    const val HU_VIDEO_FRAME_RATE = 0x1800C
    const val HU_AUTHEN_ACK = 0x1804C
    const val HU_FEATURE_CONFIG = 0x18052
    const val HU_MODULE_CONTROL = 0x18028

    /** Incoming message types that are ignored. */
    val MD_IGNORED_IDS = intArrayOf(0x10018, 0x1001B)

    val FRAME_RATE_PROBE_IDS = intArrayOf(HU_VIDEO_FRAME_RATE)

    // MUSIC / TTS packet-header `type` values.
    const val MUSIC_PKG_INIT = 0x30001
    const val MUSIC_PKG_START = 0x30002
    const val MUSIC_PKG_STOP = 0x30003
    const val MUSIC_PKG_NORMAL = 0x30006
    const val TTS_PKG_INIT = 0x40001

    // --- Connect type for Wi-Fi ---------------------------------------------------------------
    const val CONNECT_TYPE_WIFI = 5

    // --- Protobuf codec (hand-rolled, so no generated-code dependency) -----------------------

    fun pbVarint(field: Int, value: Int): ByteArray = byteArrayOf((field shl 3).toByte()) + varintBytes(value.toLong())

    /**
     * Strings go out as UTF-8 and are framed exactly like raw bytes, as wire type 2.
     */
    fun pbString(field: Int, value: String): ByteArray {
        val raw = value.toByteArray(Charsets.UTF_8)
        return pbBytes(field, raw)
    }

    /**
     * The tag byte is the field number shifted left by three plus wire type 2, followed by the
     * varint length and the data. As in pbVarint, the tag is one byte, so field numbers must be 1
     * to 15 to fit. Example: pbString(8, "1280x720") starts with 42 08.
     */
    fun pbBytes(field: Int, value: ByteArray): ByteArray =
        byteArrayOf(((field shl 3) or 2).toByte()) + varintBytes(value.size.toLong()) + value

    /** Little-endian base-128 varint. */
    private fun varintBytes(input: Long): ByteArray {
        // Callers widen an Int to Long, so a negative Int is sign-extended and takes ten bytes,
        // while values 0 to 127 take one byte.
        var value = input
        val out = ArrayList<Byte>(8)
        // Each pass emits the low seven bits and sets the high bit while more bits remain; for
        // example, 300 becomes AC 02.
        while (true) {
            var b = (value and 0x7F).toInt()
            // ushr rather than shr lets negative inputs reach zero, so the loop ends.
            value = value ushr 7
            if (value != 0L) {
                b = b or 0x80
                out.add(b.toByte())
            } else {
                out.add(b.toByte())
                break
            }
        }
        return out.toByteArray()
    }

    // --- Protocol version: field1 = major, field2 = minor -------------------------------------
    fun protocolVersion(): ByteArray = pbVarint(1, 3) + pbVarint(2, 0)

    // --- Statistics info ---------------------------------------------------------------------
    fun statisticsInfo(): ByteArray =
        pbString(1, "12345678") + pbString(2, "4.0.0") + pbVarint(3, 16) + pbString(4, "20029999")

    // --- Device info: eight string fields, the last one being the display size --------------
    fun deviceInfo(display: String = "1280x720"): ByteArray = (pbString(1, "Android")
        + pbString(2, "msm8998")
        + pbString(3, "unknown")
        + pbString(4, "baidu")
        + pbString(5, "arm64-v8a")
        + pbString(6, "arm64-v8a")
        + pbString(7, "CarLifeVehicle")
        + pbString(8, display))

    // --- FeatureConfig — with repeated key/value configItems ----------------------------------
    fun featureConfig(
        connectType: Int = CONNECT_TYPE_WIFI,
        iFrameInterval: Int = I_FRAME_INTERVAL_DEFAULT,
        useVehicleResolution: Boolean = true,
        mediaLyricSupport: Boolean = true
    ): ByteArray {
        // Each item is a small message with the key string in field 1 and the integer value in
        // field 2; booleans are sent as 1 or 0.
        val items = ArrayList<ByteArray>()
        items.add(pbString(1, "I_FRAME_INTERVAL") + pbVarint(2, iFrameInterval))
        items.add(pbString(1, "CONNECT_TYPE") + pbVarint(2, connectType))
        items.add(pbString(1, "DISABLE_RESOLUTION_OPTION") + pbVarint(2, if (useVehicleResolution) 1 else 0))
        items.add(pbString(1, "MEDIA_LYRIC_SUPPORT") + pbVarint(2, if (mediaLyricSupport) 1 else 0))

        // Each item is wrapped as a repeated length-delimited field 2, in the order the items were
        // added above.
        var configItems = ByteArray(0)
        for (item in items) {
            configItems = configItems + pbBytes(2, item)
        }
        // Field 1 is taken from items.size, so adding an item updates the count by itself. The
        // count is written before the items and is followed by the fixed fields 3, 4 and 5.
        return pbVarint(1, items.size) + configItems + pbVarint(3, 0) +
            pbString(4, "CarPToCarL") + pbString(5, "00:11:22:33:44:55")
    }

    // --- Video encoder info — field4-7 safe-area rectangle, field8 optional,
    // field9 adapt-screen (`needAdapterScreen`).
    fun videoEncoderInfo(
        width: Int,
        height: Int,
        fps: Int,
        needAdapterScreen: Boolean = false,
        saveArea: IntArray? = null,
        drawUIOutsideSafeArea: Boolean = false
    ): ByteArray {
        // Width, height and frame rate are always sent; the later fields are optional.
        var buf = pbVarint(1, width) + pbVarint(2, height) + pbVarint(3, fps)
        // A safe-area array of any length other than four is ignored without notice, so fields 4
        // to 7 are sent together or not at all.
        if (saveArea != null && saveArea.size == 4) {
            // The four values go, in order, to fields 4, 5, 6 and 7.
            val (l, t, r, b) = saveArea
            buf += pbVarint(4, l) + pbVarint(5, t) + pbVarint(6, r) + pbVarint(7, b)
        }
        // These flags are written as 1 only when true; false is expressed by leaving the field
        // out.
        if (drawUIOutsideSafeArea) buf += pbVarint(8, 1)
        if (needAdapterScreen) buf += pbVarint(9, 1)
        return buf
    }

    // --- VideoFrameRate: single field1 ------------------------------------------------------
    fun videoFrameRate(fps: Int): ByteArray = pbVarint(1, fps)

    // --- ModuleControl: `field1 = count`, then `field2 = {id, status = 1}` each ---------------
    fun moduleControl(moduleIds: List<Int>): ByteArray {
        // The count comes first, then one field-2 sub-message per id; an empty list gives only the
        // bytes 08 00.
        var buf = pbVarint(1, moduleIds.size)
        for (mid in moduleIds) {
            // Every listed module is sent with status 1, and duplicate ids produce duplicate
            // entries.
            buf += pbBytes(2, pbVarint(1, mid) + pbVarint(2, 1))
        }
        return buf
    }

    // --- Touch payloads ---------------------------------------------------------------------
    object TouchAction {
        const val DOWN = 0
        const val UP = 1
        const val MOVE = 2
        const val POINTER_DOWN = 5
        const val POINTER_UP = 6
        /**
         * The pointer index is stored from bit 8 upward, above the action code.
         */
        const val POINTER_INDEX_SHIFT = 8
        /**
         * Example: withPointer(POINTER_DOWN, 1) = 5 or 256 = 261 (0x105).
         */
        fun withPointer(base: Int, pointerIndex: Int): Int = base or (pointerIndex shl POINTER_INDEX_SHIFT)
    }

    /**
     * Coordinates are plain varints, so a negative value takes ten bytes.
     */
    fun touchPoint(x: Int, y: Int): ByteArray = pbVarint(1, x) + pbVarint(2, y)

    /**
     * Field 1 holds the action code, which may be combined with a pointer index through
     * TouchAction.withPointer; fields 2 and 3 hold the coordinates.
     */
    fun touchAction(action: Int, x: Int, y: Int): ByteArray =
        pbVarint(1, action) + pbVarint(2, x) + pbVarint(3, y)

    // --- Decoders for incoming control messages --------------------------------------------

    /**
     * MD_MODULE_STATUS payload: `field1` (a varint) is skipped, each `field2` is a
     * length-delimited sub-message carrying `moduleId` (tag 0x08) and `status` (tag 0x10).
     * Returns `(moduleId, status)` pairs.
     *
     * Minimal decoder: sub-message lengths and both values are read as single bytes; any other
     * tag ends the sub-message, any other top-level tag ends the parse.
     */
    fun parseModuleStatus(payload: ByteArray): List<Pair<Int, Int>> {
        // Example: for the payload 08 01 12 04 08 03 10 01, field 1 is skipped, then a 4-byte
        // sub-message gives moduleId 3 and status 1, so the result is [(3, 1)].
        val out = ArrayList<Pair<Int, Int>>()
        var i = 0
        while (i < payload.size) {
            val tag = payload[i].toInt() and 0xFF
            if (tag == 0x08) {
                // field1 varint — skip it
                i += 1
                // Moves past the continuation bytes, which have the high bit set.
                while (i < payload.size && (payload[i].toInt() and 0x80) != 0) i++
                i += 1          // final byte of this varint
            } else if (tag == 0x12) {
                val submsgLen = payload[i + 1].toInt() and 0xFF
                i += 2
                // The end is clamped to the payload size, so a declared length past the buffer
                // stops at the buffer's end.
                val end = minOf(i + submsgLen, payload.size)
                // A field missing from a sub-message stays 0 in the returned pair.
                var mid = 0
                var status = 0
                while (i < end) {
                    val ftag = payload[i].toInt() and 0xFF
                    if (ftag == 0x08) {
                        mid = payload[i + 1].toInt() and 0xFF
                    } else if (ftag == 0x10) {
                        status = payload[i + 1].toInt() and 0xFF
                    } else {
                        break
                    }
                    i += 2
                }
                out.add(mid to status)
                // Jumping to end, rather than keeping i, skips any bytes left after an unknown tag
                // broke the inner loop.
                i = end
            } else {
                break
            }
        }
        return out
    }

    /**
     * Reads at most five bytes (shifts 0 to 28), low seven bits first, and stops at a byte without
     * the high bit or at the buffer end; for example, AC 02 gives 0x2C + (2 shl 7) = 300.
     */
    private fun readVarint(buf: ByteArray, pos: Int): Int {
        var result = 0
        var shift = 0
        var i = pos
        while (i < buf.size && shift < 35) {
            val b = buf[i]
            result = result or ((b.toInt() and 0x7F) shl shift)
            i++
            if ((b.toInt() and 0x80) == 0) break
            shift += 7
        }
        return result
    }

    /**
     * Counts the same bytes readVarint consumes from this position, including the final byte, with
     * the same caps of five bytes and the buffer end, so the two results always match.
     */
    private fun varintLen(buf: ByteArray, pos: Int): Int {
        var i = pos
        var count = 0
        while (i < buf.size && count < 5) {
            count++
            if ((buf[i].toInt() and 0x80) == 0) break
            i++
        }
        return count
    }

    private fun skipVarint(buf: ByteArray, pos: Int): Int = pos + varintLen(buf, pos)

    /**
     * Decoder for the repeated `MediaInfo` field of `MD_MEDIA_INFO`. A leading varint field
     * (tag 0x08) is skipped; each tag 0x12 entry is decoded as one nested message; any other
     * tag ends the parse.
     */
    fun parseMediaInfoList(payload: ByteArray): List<CarLifeMediaInfo> {
        val out = ArrayList<CarLifeMediaInfo>()
        var i = 0
        while (i < payload.size) {
            val tag = payload[i].toInt() and 0xFF
            // The tag byte is consumed first, so the varint helpers below start on the value.
            i += 1
            if (tag == 0x08) {
                // The value of field 1 is not used; only its length matters.
                i = skipVarint(payload, i)
                continue
            }
            if (tag != 0x12) {
                // An unexpected tag returns the entries collected so far instead of failing.
                return out
            }
            val mediaInfoLen = readVarint(payload, i)
            i += varintLen(payload, i)
            // The end is clamped so that a length beyond the payload stops at the buffer end.
            val end = minOf(i + mediaInfoLen, payload.size)
            // Entries rejected by parseMediaInfo are dropped, but the cursor still moves past
            // them.
            parseMediaInfo(payload, i, end)?.let { out.add(it) }
            i = end
        }
        return out
    }

    private fun parseMediaInfo(payload: ByteArray, start: Int, end: Int): CarLifeMediaInfo? {
        var i = start
        // Every field defaults to empty or zero when the entry does not contain it.
        var source = ""; var song = ""; var artist = ""; var album = ""
        var albumArt: ByteArray? = null; var duration = 0; var playlistNum = 0
        var mode = 0; var songId = ""
        while (i < end) {
            val tag = payload[i].toInt() and 0xFF
            i += 1
            // The low three bits are the wire type and the rest is the field number; for example,
            // tag 0x12 is field 2 with wire type 2, and 0x30 is field 6 with wire type 0.
            val fieldNum = tag ushr 3
            // Only wire types 2 and 0 are handled. Any other wire type, such as a fixed-width
            // field, makes the whole entry null.
            when (tag and 0x07) {
                2 -> {
                    val dataLen = readVarint(payload, i)
                    i += varintLen(payload, i)
                    // The copy is clamped to end, so a truncated field yields only the bytes that
                    // are present.
                    val bytes = payload.copyOfRange(i, minOf(i + dataLen, end))
                    i = minOf(i + dataLen, end)
                    // Length-delimited fields with other numbers are read and discarded.
                    when (fieldNum) {
                        1 -> source = bytes.decodeToString()
                        2 -> song = bytes.decodeToString()
                        3 -> artist = bytes.decodeToString()
                        4 -> album = bytes.decodeToString()
                        5 -> albumArt = bytes
                        8 -> songId = bytes.decodeToString()
                    }
                }
                0 -> {
                    // The length is taken before the value so the cursor can move past the value
                    // after it is stored.
                    val vlen = varintLen(payload, i)
                    val v = readVarint(payload, i)
                    when (fieldNum) {
                        6 -> duration = v
                        7 -> playlistNum = v
                        9 -> mode = v
                    }
                    i += vlen
                }
                else -> return null
            }
        }
        // An entry with neither song nor artist is dropped.
        if (song.isBlank() && artist.isBlank()) return null
        return CarLifeMediaInfo(
            source = source, song = song, artist = artist, album = album,
            albumArt = albumArt, duration = duration, playlistNum = playlistNum,
            songId = songId, mode = mode
        )
    }

    // --- Big-endian u16/u32 helpers ---------------------------------------------------------

    private fun writeU16(target: ByteArray, offset: Int, value: Int) {
        // Only the low 16 bits are written, high byte first; for example, 300 becomes 01 2C.
        target[offset] = ((value ushr 8) and 0xFF).toByte()
        target[offset + 1] = (value and 0xFF).toByte()
    }

    /**
     * Writes the highest byte first; for example, 0x20002 becomes 00 02 00 02.
     */
    private fun writeU32(target: ByteArray, offset: Int, value: Int) {
        target[offset] = ((value ushr 24) and 0xFF).toByte()
        target[offset + 1] = ((value ushr 16) and 0xFF).toByte()
        target[offset + 2] = ((value ushr 8) and 0xFF).toByte()
        target[offset + 3] = (value and 0xFF).toByte()
    }

    const val AUDIO_HEAD_LEN = 12
    const val FRAME_RATE_MAX = 60
    /**
     * Used as the default I_FRAME_INTERVAL value in featureConfig.
     */
    const val I_FRAME_INTERVAL_DEFAULT = 20
    const val TTS_DEFAULT_RATE = 16000
}
