/*
 * Checks TLV8 encoding and decoding. A value over 255 bytes is split into consecutive items of one
 * type and joined again on decode. Two separate items of one type are kept apart by an empty
 * separator item. A truncated final item is ignored.
 */
package io.github.lantevik.carptocar.airplay

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Tlv8Test {
    @Test
    fun longValueIsFragmentedAndJoinedBack() {
        val key = ByteArray(384) { it.toByte() }
        // 384 bytes do not fit one item, so the key becomes a 255-byte and a 129-byte segment of
        // the same type.
        val bytes = Tlv8.encode(listOf(Tlv8.Item(Tlv8.TYPE_PUBLIC_KEY, key), Tlv8.Item(Tlv8.TYPE_STATE, byteArrayOf(3))))
        // 255 + 129 byte segments, each with its 2-byte header, then the state item
        assertEquals(2 + 255 + 2 + 129 + 3, bytes.size)
        val decoded = Tlv8.decode(bytes)
        assertArrayEquals(key, decoded[Tlv8.TYPE_PUBLIC_KEY])
        assertArrayEquals(byteArrayOf(3), decoded[Tlv8.TYPE_STATE])
    }

    @Test
    fun adjacentSameTypeItemsGetASeparatorAndTruncatedTailIsDropped() {
        val bytes = Tlv8.encode(listOf(Tlv8.Item(1, byteArrayOf(1)), Tlv8.Item(1, byteArrayOf(2))))
        // The separator is type 0xFF with length 0. On decode the later value wins for type 1, so
        // decoded[1] is 2.
        assertArrayEquals(byteArrayOf(1, 1, 1, 0xFF.toByte(), 0, 1, 1, 2), bytes)
        // The appended error item claims 4 bytes but only 1 follows, so decode drops it and has no
        // error entry.
        val decoded = Tlv8.decode(bytes + byteArrayOf(Tlv8.TYPE_ERROR.toByte(), 4, 0))
        assertArrayEquals(byteArrayOf(2), decoded[1])
        assertEquals(null, decoded[Tlv8.TYPE_ERROR])
    }
}
