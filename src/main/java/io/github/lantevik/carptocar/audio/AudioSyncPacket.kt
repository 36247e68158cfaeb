/*
 * Lays out a fixed 20-byte sync packet from values the caller supplies. The caller owns sequence
 * numbering, both RTP timestamps and the NTP bytes, and decides which packet counts as first.
 */
package io.github.lantevik.carptocar.audio

/**
 * A/V 同步信号包（RTP-like 头）：
 * byte2-3=sequence 大端 / 4-7=currentRtpTimestamp 大端 / 8-15=NTP 8 字节 / 16-19=nextRtpTimestamp 大端；
 * 首包 byte0=0x90 否则 0x80，byte1=0xD4(212)。总 20 字节。
 */
object AudioSyncPacket {
    /** byte0 基值（0x80 = RTP version 2）。 */
    private const val BASE_FIRST_BYTE = 0x80

    /** byte0 扩展位（0x10），首包置位。 */
    private const val EXTENSION_BIT = 0x10

    /** 同步包负载类型（0xD4）。 */
    private const val PT_SYNC = 212

    const val SIZE = 20

    fun build(sequence: Int, currentRtpTimestamp: Long, nextRtpTimestamp: Long, ntp: ByteArray, first: Boolean): ByteArray {
        // Any other length throws IllegalArgumentException before anything is written.
        require(ntp.size == 8) { "NTP 时间必须是 8 字节，实际 ${ntp.size}" }
        return ByteArray(SIZE).also { bytes ->
            // byte0：版本号（0x80），首包再置扩展位（0x10）。
            bytes[0] = (BASE_FIRST_BYTE or (if (first) EXTENSION_BIT else 0)).toByte()
            bytes[1] = PT_SYNC.toByte()
            // Only the low 16 bits of sequence are written, so 0x10002 is written as 00 02.
            bytes[2] = (sequence ushr 8 and 0xFF).toByte()
            bytes[3] = (sequence and 0xFF).toByte()
            writeBe32(bytes, 4, currentRtpTimestamp)
            // The NTP bytes are copied into bytes 8 to 15 exactly as given, with no reordering.
            ntp.copyInto(bytes, 8)
            writeBe32(bytes, 16, nextRtpTimestamp)
        }
    }

    private fun writeBe32(target: ByteArray, offset: Int, value: Long) {
        // toInt keeps the low 32 bits, so a timestamp of 0x100000005 is written as 00 00 00 05.
        val v = value.toInt()
        target[offset] = (v ushr 24 and 0xFF).toByte()
        target[offset + 1] = (v ushr 16 and 0xFF).toByte()
        target[offset + 2] = (v ushr 8 and 0xFF).toByte()
        target[offset + 3] = (v and 0xFF).toByte()
    }
}
