/*
 * Checks touch report parsing. parse picks a layout from the report length, and parseByUuid takes
 * the layout from the given UUID. formatFromDescriptor reads a HID report descriptor to tell
 * single-touch from multi-slot.
 */
package io.github.lantevik.carptocar.input

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TouchReportsTest {
    @Test
    fun reportsParseByLengthAndUuid() {
        // Twelve bytes make two 6-byte contacts: id, touching flag, then x and y as little-endian
        // 16-bit values, so 0x0320 is 800 and 0x0110 is 272.
        val two = byteArrayOf(0, 1, 0x20, 0x03, 0x10, 0x01, 1, 0, 5, 0, 6, 0)
        assertEquals(
            listOf(TouchReports.Contact(0, 800, 272, true), TouchReports.Contact(1, 5, 6, false)),
            TouchReports.parse(two),
        )
        // A 5-byte report starting with 3 gives one touching contact with id 0 and little-endian x
        // and y.
        assertEquals(listOf(TouchReports.Contact(0, 0x0102, 0x0304, true)), TouchReports.parse(byteArrayOf(0x03, 2, 1, 4, 3)))
        // An 8-byte report matches no length layout, so parse returns null. parseByUuid with
        // TOUCH_UUID_HEX returns an empty list for the same bytes.
        assertNull(TouchReports.parse(ByteArray(8)))
        assertEquals(emptyList<TouchReports.Contact>(), TouchReports.parseByUuid(TouchReports.TOUCH_UUID_HEX, ByteArray(8)))
    }

    @Test
    fun descriptorChoosesTheLayout() {
        // Usage Page (Digitizer), Report Size (16), Usage (Finger) once or twice
        val single = byteArrayOf(0x05, 0x0D, 0x75, 0x10, 0x09, 0x22)
        assertEquals(TouchReports.Format.SINGLE_ABSOLUTE, TouchReports.formatFromDescriptor(single))
        assertEquals(TouchReports.Format.MULTI_SLOT, TouchReports.formatFromDescriptor(single + byteArrayOf(0x09, 0x22)))
        // Usage Page 0x01 (Generic Desktop) is not a digitizer page, so no format is chosen.
        assertNull(TouchReports.formatFromDescriptor(byteArrayOf(0x05, 0x01, 0x75, 0x10)))
    }
}
