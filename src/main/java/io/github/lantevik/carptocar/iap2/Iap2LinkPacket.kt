package io.github.lantevik.carptocar.iap2

/**
 * iAP2 link-layer packet framing (the layer beneath the messages in [Iap2Csm]).
 *
 * Frame layout (big-endian):
 * ```
 * offset 0..1  start marker (u16)
 * offset 2..3  total packet length (u16)
 * offset 4     control flags  (SYN 0x80, ACK 0x40, EAK 0x20, RST 0x10)
 * offset 5     sequence number
 * offset 6     acknowledgment number
 * offset 7     session id
 * offset 8     header checksum   ((-(sum of bytes 0..7)) & 0xFF)
 * offset 9..   payload
 * offset N-1   payload checksum  ((-(sum of payload)) & 0xFF)
 * ```
 */
object Iap2LinkPacket {

    /**
     * Only START_DATA is written by encode and accepted by decode, so a frame starting with
     * START_SYN always fails to decode.
     */
    const val START_SYN: Int = 0xFF55
    const val START_DATA: Int = 0xFF5A

    const val CTRL_SYN: Int = 0x80
    const val CTRL_ACK: Int = 0x40
    const val CTRL_EAK: Int = 0x20
    const val CTRL_RST: Int = 0x10

    const val SESSION_CONTROL: Int = 0
    const val SESSION_DATA: Int = 1

    const val HEADER_BYTES: Int = 9    // 8 header bytes + 1 header checksum
    const val CHECKSUM_BYTES: Int = 1

    data class LinkPacket(
        val control: Int,
        val seq: Int,
        val ack: Int,
        val sessionId: Int,
        val payload: ByteArray,
    ) {
        /**
         * Each flag tests a single bit, so one packet can report both, e.g. control 0xC0 is SYN
         * and ACK.
         */
        val isSyn: Boolean get() = (control and CTRL_SYN) != 0
        val isAck: Boolean get() = (control and CTRL_ACK) != 0

        override fun equals(other: Any?): Boolean =
            other is LinkPacket && other.control == control && other.seq == seq &&
                other.ack == ack && other.sessionId == sessionId &&
                other.payload.contentEquals(payload)

        override fun hashCode(): Int =
            control * 31 + seq * 961 + ack * 31 + sessionId + payload.contentHashCode()

        override fun toString(): String =
            "LinkPacket(control=$control, seq=$seq, ack=$ack, sessionId=$sessionId, " +
                "payload=${payload.contentToString()})"
    }

    /** `(-sum) & 0xFF` over bytes [from, to). */
    fun checksum(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): Int {
        // Example header FF 5A 00 0A 40 01 00 00 sums to 420, and (-420) & 0xFF = 0x5C. An empty
        // range gives 0.
        var sum = 0
        for (i in from until to) sum += bytes[i].toInt() and 0xFF
        return (-sum) and 0xFF
    }

    /** `sum(bytes) & 0xFF == 0`, the receive-side check over a checksum-protected range. */
    fun verify(bytes: ByteArray, from: Int = 0, to: Int = bytes.size): Boolean {
        // Including the stored checksum byte makes the sum a multiple of 256: 420 + 0x5C = 512, so
        // the header passes.
        var sum = 0
        for (i in from until to) sum += bytes[i].toInt() and 0xFF
        return (sum and 0xFF) == 0
    }

    fun encode(packet: LinkPacket): ByteArray {
        val payloadLen = packet.payload.size
        // An empty payload gives a 10-byte frame. Totals above 0xFFFF keep only their low 16 bits
        // in the length field.
        val total = HEADER_BYTES + payloadLen + CHECKSUM_BYTES
        val out = ByteArray(total)

        writeU16(out, 0, START_DATA)
        writeU16(out, 2, total)               // total packet length, header + payload + checksum
        // Only the low 8 bits of control, seq, ack and sessionId are kept, so seq 256 is written
        // as 0.
        out[4] = packet.control.toByte()
        out[5] = packet.seq.toByte()
        out[6] = packet.ack.toByte()
        out[7] = packet.sessionId.toByte()
        out[8] = checksum(out, 0, 8).toByte() // header checksum over the 8 header bytes

        packet.payload.copyInto(out, HEADER_BYTES)
        // The checksum covers the payload only. An empty payload stores 0 here.
        out[HEADER_BYTES + payloadLen] = checksum(out, HEADER_BYTES, HEADER_BYTES + payloadLen).toByte()
        return out
    }

    /**
     * Decodes one link packet, or returns null if [bytes] isn't a complete, valid frame.
     */
    fun decode(bytes: ByteArray): LinkPacket? {
        if (bytes.size < HEADER_BYTES + CHECKSUM_BYTES) return null
        if (readU16(bytes, 0) != START_DATA) return null
        // The header checksum is checked before the length field is trusted.
        if (!verify(bytes, 0, HEADER_BYTES)) return null     // header checksum
        // The array must hold exactly one frame. Trailing bytes or a second frame appended after
        // it make this fail.
        if (readU16(bytes, 2) != bytes.size) return null     // length must match the datagram
        // This range includes the trailing checksum byte, so a valid payload sums to 0 mod 256.
        if (!verify(bytes, HEADER_BYTES, bytes.size)) return null // payload checksum
        // Masking keeps each field in 0..255 so bytes above 0x7F do not come back negative. The
        // copied payload excludes the checksum byte.
        return LinkPacket(
            control = bytes[4].toInt() and 0xFF,
            seq = bytes[5].toInt() and 0xFF,
            ack = bytes[6].toInt() and 0xFF,
            sessionId = bytes[7].toInt() and 0xFF,
            payload = bytes.copyOfRange(HEADER_BYTES, bytes.size - CHECKSUM_BYTES),
        )
    }

    /**
     * Big-endian, with masks against sign extension: FF 5A reads as 0xFF5A, not a negative value.
     */
    private fun readU16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    private fun writeU16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }
}
