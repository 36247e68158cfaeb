/*
 * Plain JVM tests of two text parsers: one pulls saved-network ids for an SSID out of a tabular
 * listing, the other splits Wi-Fi Direct group names.
 */
package io.github.lantevik.carptocar.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiHelpersTest {

    @Test
    fun savedNetworkIdsMatchOneSsidOnceEach() {
        val out = """
            Network Id      SSID                         Security type
            0       MyNet                        wpa2-psk
            3       My Car Net                   wpa2-psk
            3       My Car Net                   wpa3-sae
            5       My Car                       open
            7       My Car Net                   owe
        """.trimIndent()
        // Id 3 appears twice, once per security type, but is listed once. "My Car" (id 5) does not
        // match "My Car Net", and id 7 follows in listing order.
        assertEquals(listOf(3, 7), WifiSavedNetworks.idsOf(out, "My Car Net"))
        assertEquals(listOf(0), WifiSavedNetworks.idsOf(out, "MyNet"))
        // Output with no network rows gives an empty list.
        assertEquals(emptyList<Int>(), WifiSavedNetworks.idsOf("No networks\n", "MyNet"))
    }

    @Test
    fun groupNamesAndTheirDeviceNames() {
        assertTrue(WifiP2pGroupNames.isP2pGroupName("DIRECT-a1-Car Audio"))
        assertEquals("Car Audio", WifiP2pGroupNames.deviceNameOf("DIRECT-a1-Car Audio"))
        // "DIRECT-" followed by two characters is a group name even without a device name, so
        // deviceNameOf gives null for it.
        assertTrue(WifiP2pGroupNames.isP2pGroupName("DIRECT-Zq"))
        assertNull(WifiP2pGroupNames.deviceNameOf("DIRECT-Zq"))
        // "DIRECT-" appearing later than the start of the string does not make a group name.
        assertFalse(WifiP2pGroupNames.isP2pGroupName("MyCar-DIRECT-a1"))
        assertNull(WifiP2pGroupNames.deviceNameOf("CarPlay-1234"))
    }
}
