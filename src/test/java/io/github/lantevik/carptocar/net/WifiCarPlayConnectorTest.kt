package io.github.lantevik.carptocar.net

import android.net.ConnectivityManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CarHotspotStandIn

@RunWith(RobolectricTestRunner::class)
class WifiCarPlayConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    private val car = CarHotspotStandIn(app, "CarHotspot", "psk-12345").start()
    private val lost = mutableListOf<String>()
    /**
     * Every lost SSID is collected so the test can check that exactly one loss was reported, and
     * for which network.
     */
    private val connector = WifiCarPlayConnector(app) {}.apply { onNetworkLost = { lost += it } }
    // The shadow clock stands still while the test thread waits, so the wait is bounded by wall time.
    private val until = System.currentTimeMillis() + 10_000

    @After
    fun carLeaves() = car.stop()

    @Test
    fun joiningTheCarsHotspotBindsTheProcessToItUntilTheCarLeaves() {
        val join = connector.joinCarPlayNetwork("CarHotspot", "psk-12345", 3) { System.currentTimeMillis() > until }

        assertEquals(WifiCarPlayConnector.JoinResult.Joined(car.network), join)
        assertEquals(car.network, connector.currentNetwork)
        assertEquals(car.network, cm.boundNetworkForProcess)
        // The car's AirPlay endpoint (127.0.0.1) counts as on the phone's Wi-Fi; its gateway is the car.
        assertTrue(EndpointHosts.isSameNetwork("127.0.0.1", connector.localIpv4Address(), connector.localIpv6Addresses()))
        assertEquals("127.0.0.1", connector.gatewayAddress())

        car.stop()
        // The lost list names the SSID that was joined, once.
        assertEquals(listOf("CarHotspot"), lost)
        assertNull(connector.currentNetwork)
        assertNull(cm.boundNetworkForProcess)
    }

    @Test
    fun bindingTheJoinedWifiIsUndoneWhenTheCarLeaves() {
        connector.joinCarPlayNetwork("CarHotspot", "psk-12345", 3) { System.currentTimeMillis() > until }
        val bound = CountDownLatch(1)
        // The binding result comes back through the callback. The latch opens only on true, and
        // await fails the test after 10 s.
        connector.bindCurrentWifi { if (it) bound.countDown() }
        assertTrue(bound.await(10, TimeUnit.SECONDS))
        assertEquals(car.network, cm.boundNetworkForProcess)

        car.stop()
        assertNull(connector.currentNetwork)
        assertNull(cm.boundNetworkForProcess)
    }

    @Test
    fun anotherHotspotOrPassphraseIsRefusedAndNothingIsBound() {
        // One case uses the wrong SSID with the right passphrase, the other the right SSID with
        // the wrong passphrase.
        for ((ssid, psk) in listOf("OtherCar" to "psk-12345", "CarHotspot" to "wrong-psk")) {
            val join = connector.joinCarPlayNetwork(ssid, psk, 3) { System.currentTimeMillis() > until }
            assertEquals(WifiCarPlayConnector.JoinResult.Unavailable, join)
        }
        assertNull(connector.currentNetwork)
        assertNull(cm.boundNetworkForProcess)
    }
}
