/*
 * Extracts the picture width and height from an H.264 sequence parameter set. parseAnnexB finds
 * the first SPS NAL in a start-code-delimited stream and passes it to parseNal. parseNal strips
 * the emulation-prevention bytes and hands the result to parseRbsp. parseRbsp reads the SPS fields
 * in bitstream order with BitReader, skipping everything up to the macroblock counts and cropping,
 * and computes the cropped size; errors it throws become null in parseNal.
 */
package io.github.lantevik.carptocar.carlife

/**
 * H.264 SPS parser: decodes the picture width and height from a sequence parameter set.
 * The Exp-Golomb fields are decoded here by hand. Parse failures yield `null` instead of
 * throwing.
 */
object H264Sps {

    /**
     * For these profile_idc values the SPS carries the chroma format, bit depths and
     * scaling-matrix fields. For any other profile those fields are absent and 4:2:0 chroma is
     * assumed.
     */
    private val HIGH_PROFILES = setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    /** Decode a single NAL starting at its NAL header byte (no Annex-B start-code prefix). */
    fun parseNal(nal: ByteArray): Pair<Int, Int>? {
        if (nal.size < 8) return null
        // Index 1 skips the one-byte NAL header. Any exception from the walk, including reading
        // past the end, becomes null.
        return try { parseRbsp(stripEmulation(nal, 1, nal.size)) } catch (_: Throwable) { null }
    }

    /** Scan an Annex-B buffer for an SPS NAL (type 7) and decode its dimensions. */
    fun parseAnnexB(data: ByteArray): Pair<Int, Int>? {
        var i = 0
        // Start codes are matched only while more than five bytes remain from position i.
        while (i + 5 < data.size) {
            var start = -1
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0) {
                // Both the three-byte 00 00 01 and the four-byte 00 00 00 01 prefixes are
                // accepted, and start points at the NAL header byte.
                if (data[i + 2].toInt() == 1) start = i + 3
                else if (i + 3 < data.size && data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1) start = i + 4
            }
            if (start < 0) { i++; continue }
            if (start >= data.size) return null
            // The low five bits of the header are nal_unit_type; for example, header 0x67 gives 7.
            if (data[start].toInt() and 0x1F == 7) {
                var end = data.size
                var j = start + 1
                while (j + 2 < data.size) {
                    // The SPS ends at the next 00 00 01 or 00 00 00, or at the end of the buffer.
                    if (data[j].toInt() == 0 && data[j + 1].toInt() == 0 && (data[j + 2].toInt() == 1 || data[j + 2].toInt() == 0)) {
                        end = j; break
                    }
                    j++
                }
                return parseNal(data.copyOfRange(start, end))
            }
            // For other NAL types, scanning resumes just after their header, so only the first SPS
            // found is decoded.
            i = start + 1
        }
        return null
    }

    /** Strip `00 00 03` emulation-prevention bytes. */
    private fun stripEmulation(src: ByteArray, from: Int, to: Int): ByteArray {
        val out = ByteArray(to - from)
        var n = 0
        var zeros = 0
        for (p in from until to) {
            val b = src[p].toInt() and 0xFF
            // Example: 00 00 03 01 becomes 00 00 01. The zero count is reset, so a later 03 is
            // dropped only after two new zeros.
            if (zeros >= 2 && b == 0x03) {
                zeros = 0 // drop the emulation-prevention byte
                continue
            }
            out[n++] = b.toByte()
            zeros = if (b == 0) zeros + 1 else 0
        }
        // A trimmed copy is made only when bytes were dropped.
        return if (n == out.size) out else out.copyOf(n)
    }

    // sequence_parameter_set_rbsp() walk up to the frame cropping fields.
    private fun parseRbsp(rbsp: ByteArray): Pair<Int, Int> {
        val r = BitReader(rbsp)
        val profileIdc = r.u(8)
        r.u(8) // constraint flags + reserved
        r.u(8) // level_idc
        r.ue() // seq_parameter_set_id
        // The value 1 stands for 4:2:0 and applies to profiles outside HIGH_PROFILES.
        var chroma = 1
        var separate = false
        if (profileIdc in HIGH_PROFILES) {
            chroma = r.ue()
            if (chroma == 3) separate = r.u1() == 1
            r.ue() // bit_depth_luma_minus8
            r.ue() // bit_depth_chroma_minus8
            r.u1() // qpprime
            if (r.u1() == 1) {
                // There are eight lists, or twelve for 4:4:4; the first six are 4x4 lists (16
                // entries) and the rest are 8x8 lists (64 entries).
                for (i in 0 until if (chroma != 3) 8 else 12) {
                    if (r.u1() == 1) skipScalingList(r, if (i < 6) 16 else 64)
                }
            }
        }
        r.ue() // log2_max_frame_num_minus4
        val pocType = r.ue()
        // pocType 2 carries no extra fields.
        when (pocType) {
            0 -> r.ue() // log2_max_pic_order_cnt_lsb_minus4
            1 -> {
                // These are a flag, offset_for_non_ref_pic and offset_for_top_to_bottom_field,
                // followed by one signed offset per reference frame in the cycle.
                r.u1(); r.se(); r.se()
                val n = r.ue()
                repeat(n) { r.se() }
            }
        }
        r.ue() // max_num_ref_frames
        r.u1() // gaps_in_frame_num_value_allowed_flag
        val mbWidth = r.ue() + 1
        val mbHeight = r.ue() + 1
        val frameMbs = r.u1()
        if (frameMbs == 0) r.u1() // mb_adaptive_frame_field_flag
        r.u1() // direct_8x8_inference_flag
        var cropL = 0; var cropR = 0; var cropT = 0; var cropB = 0
        if (r.u1() == 1) { cropL = r.ue(); cropR = r.ue(); cropT = r.ue(); cropB = r.ue() }
        var w = mbWidth * 16
        // When frame_mbs_only is 0, map units are field pairs, which doubles the height.
        var h = (2 - frameMbs) * mbHeight * 16
        // The horizontal crop unit is 2 for 4:2:0 and 4:2:2 and 1 for monochrome or separate
        // planes; the vertical unit is 2 only for 4:2:0.
        val subW = if (chroma != 3 && chroma != 0 && !separate) 2 else 1
        val subH = if (chroma == 1) 2 else 1
        // Both branches subtract subH * (2 - frameMbs) per vertical crop step. Example: 120x68
        // macroblocks give 1920x1088, and a bottom crop of 4 with subH 2 removes 8 rows, giving
        // 1920x1080.
        if (frameMbs == 1) {
            w -= (cropL + cropR) * subW
            h -= (cropT + cropB) * subH * (2 - 1)
        } else {
            w -= (cropL + cropR) * subW
            h -= (cropT + cropB) * subH * (2 - frameMbs)
        }
        // parseNal catches this and returns null.
        if (w <= 0 || h <= 0) throw IllegalStateException("bad sps size")
        return w to h
    }

    private fun skipScalingList(r: BitReader, size: Int) {
        var last = 8; var next = 8
        for (j in 0 until size) {
            // Once a delta yields zero, the rest of the list reads no more bits.
            if (next != 0) next = (last + r.se() + 256) % 256
            if (next != 0) last = next
        }
    }

    /** MSB-first bit reader over an emulation-stripped buffer. */
    private class BitReader(private val data: ByteArray) {
        private var bitPos = 0
        fun u1(): Int {
            val byteIdx = bitPos ushr 3
            // Reading past the buffer throws, and parseNal turns that into null.
            if (byteIdx >= data.size) throw IndexOutOfBoundsException()
            val shift = 7 - (bitPos and 7)
            bitPos++
            return (data[byteIdx].toInt() ushr shift) and 1
        }
        fun u(n: Int): Int {
            var v = 0
            for (i in 0 until n) v = (v shl 1) or u1()
            return v
        }
        fun ue(): Int {
            var zeros = 0
            // Counts the leading zeros before the 1 bit; for example, bits 00111 give two zeros
            // and a suffix of 3, so the value is 3 + 3 = 6.
            while (u1() == 0) {
                zeros++
                if (zeros > 32) throw IllegalStateException("ue overflow")
            }
            if (zeros == 0) return 0
            return (1 shl zeros) - 1 + u(zeros)
        }
        fun se(): Int {
            val code = ue()
            // Codes map as 1 to 1, 2 to -1, 3 to 2 and 4 to -2.
            return if (code % 2 == 0) -(code / 2) else (code + 1) / 2
        }
    }
}
