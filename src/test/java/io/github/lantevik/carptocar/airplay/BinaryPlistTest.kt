/*
 * Exercises the binary property-list codec in three ways. Encode followed by parse must keep
 * nested maps, lists, strings, integers, data, booleans and null. An array that refers to itself
 * must be refused. parseRecovered must still return the value when extra bytes follow a valid
 * encoding, and attach a note.
 */
package io.github.lantevik.carptocar.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class BinaryPlistTest {
    @Test
    fun roundTripKeepsNestedValues() {
        // The map mixes a non-ASCII string, a value above 32 bits, negative numbers and one Int.
        // Integers come back as Long, which is why -40000 is compared as -40000L.
        val info = mapOf(
            "name" to "车机",
            "displays" to listOf(mapOf("widthPixels" to 1920L, "heightPixels" to 720L, "uuid" to "e5f7a68d")),
            "features" to 0x1_0000_0000L,
            "pk" to ByteArray(32) { 7 },
            "audio" to true,
            "missing" to null,
            "offsetX" to -2L,
            "offsetY" to -40000,
        )
        @Suppress("UNCHECKED_CAST")
        val back = BinaryPlist.parse(BinaryPlist.encode(info)) as Map<String, Any?>
        assertEquals("车机", back["name"])
        assertEquals(listOf(mapOf("widthPixels" to 1920L, "heightPixels" to 720L, "uuid" to "e5f7a68d")), back["displays"])
        assertEquals(0x1_0000_0000L, back["features"])
        assertArrayEquals(ByteArray(32) { 7 }, back["pk"] as ByteArray)
        assertEquals(true, back["audio"])
        assertNull(back["missing"])
        assertEquals(-2L, back["offsetX"])
        assertEquals(-40000L, back["offsetY"])
    }

    @Test
    fun arrayHoldingItselfIsRejected() {
        // Trailer of 32 bytes: six unused, offset size 1 and reference size 1, then big-endian
        // 8-byte fields for object count 1, top object 0 and offset table start 10.
        val trailer = ByteArray(6) + byteArrayOf(1, 1) + ByteArray(7) + 1 + ByteArray(8) + ByteArray(7) + 10
        // Object 0 at offset 8 is 0xA1, an array of one element, and its single reference is 0,
        // itself. Byte 10 is the one-entry offset table pointing at 8, so parse must throw
        // IllegalArgumentException.
        val bytes = "bplist00".toByteArray() + byteArrayOf(0xA1.toByte(), 0, 8) + trailer
        assertThrows(IllegalArgumentException::class.java) { BinaryPlist.parse(bytes) }
    }

    @Test
    fun trailingGarbageIsRecoveredWithANote() {
        val bytes = BinaryPlist.encode(mapOf("type" to "updateInfo", "value" to 12L))
        // The three appended zero bytes mean the trailer is no longer the last 32 bytes.
        // parseRecovered must still return the original map, with a non-null note.
        val result = BinaryPlist.parseRecovered(bytes + byteArrayOf(0, 0, 0))
        assertEquals(mapOf("type" to "updateInfo", "value" to 12L), result.value)
        assertEquals(true, result.note != null)
    }
}
