/*
 * Drives Iap2BluetoothServer and Iap2BluetoothClient against a car-side peer on the adapter shadow
 * named in @Config. In the first test the car dials the phone and must hand over its endpoint,
 * receive a now-playing answer and trigger the link-closed callback. In the second the phone dials
 * a car using the legacy Wi-Fi path and must get its credentials and endpoint. The last two check
 * that a failed accept lets start listen again, and that a failed dial under the B233 profile
 * leaves the car's headset link connected.
 */
package io.github.lantevik.carptocar.bt

import android.Manifest
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.ParcelUuid
import io.github.lantevik.carptocar.buick.ConnectionProfile
import io.github.lantevik.carptocar.buick.ConnectionProfilePrefs
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSystemClock
import stubs.CarIap2StandIn
import stubs.CarSideBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarSideBluetoothAdapter::class])
class Iap2BluetoothSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This adapter is backed by CarSideBluetoothAdapter, whose listening map the third test reads.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val car = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val endpoints = LinkedBlockingQueue<Iap2SenderSession.CarPlayEndpoint>()

    @Before
    fun bluetoothOn() {
        // Runs before each test, so every start sees a granted connect permission and an enabled
        // adapter.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun carConnectingToThePhoneHandsOverItsEndpointThenClosesTheLink() {
        val closed = CountDownLatch(1)
        val playing = CarPlayNowPlaying("Song", "Artist", "Album", 180_000, 1, 5_000, appName = "Music")
        // Wired as SessionController wires it: endpoint, Wi-Fi credentials, late endpoint,
        // target, now-playing snapshot, link closed.
        val server = Iap2BluetoothServer(app, {}, { endpoints.add(it) }, {}, {}, { null }, { playing }, { closed.countDown() })
        assertTrue(server.start())
        val standIn = CarIap2StandIn("CarHotspot", "psk-12345", "127.0.0.1", 7000)
        standIn.dialPhone(car, Iap2BluetoothServer.IPHONE_IAP2_UUID)

        // poll gives null after 20 s, and the !! then fails the test instead of blocking forever.
        val ep = endpoints.poll(20, TimeUnit.SECONDS)!!
        assertEquals(listOf("CarHotspot", "psk-12345", "127.0.0.1", "7000"),
            listOf(ep.ssid, ep.passphrase, ep.ipAddresses.single(), ep.airPlayPort.toString()))
        // The car subscribes to now playing after 0x4301; the phone answers from its provider.
        val until = System.currentTimeMillis() + 10_000
        // The answer arrives on another thread, so the test polls every 20 ms for up to 10 s.
        while (standIn.nowPlayingTitles.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf("Song"), standIn.nowPlayingTitles)

        standIn.close()
        // Closing the car's side must reach the server's link-closed callback within 10 s.
        assertTrue(closed.await(10, TimeUnit.SECONDS))
        server.stop()
    }

    @Test
    fun phoneDialingAnOlderCarGetsItsHotspotAndEndpoint() {
        // The car is bonded and advertises the accessory UUID, so the client has a device with
        // that UUID to dial.
        shadowOf(car).setUuids(arrayOf(ParcelUuid(Iap2BluetoothClient.ACCESSORY_IAP2_UUID)))
        shadowOf(adapter).setBondedDevices(setOf(car))
        val creds = LinkedBlockingQueue<Iap2SenderSession.WifiConfiguration>()
        // With legacyWifi the car sends its hotspot as a Wi-Fi configuration, which arrives
        // through the client's fourth callback into creds.
        CarIap2StandIn("OldCar", "psk-67890", "127.0.0.1", 7001, legacyWifi = true)
            .answerDial(car, Iap2BluetoothClient.ACCESSORY_IAP2_UUID)
        val client = Iap2BluetoothClient(app, {}, { endpoints.add(it) }, { creds.add(it) }, {}, { null }, null, {})
        assertTrue(client.start())

        val wifi = creds.poll(20, TimeUnit.SECONDS)!!
        // The whole configuration is compared, its two numeric fields included.
        assertEquals(Iap2SenderSession.WifiConfiguration("OldCar", "psk-67890", 6, 3), wifi)
        assertEquals(7001, endpoints.poll(20, TimeUnit.SECONDS)!!.airPlayPort)
        client.stop()
    }

    @Test
    fun failedAcceptEndsListeningSoTheNextStartListensAgain() {
        val server = Iap2BluetoothServer(app, {})
        // Snapshot of live threads, so the accept thread that start creates can be found by
        // difference and by name.
        val before = Thread.getAllStackTraces().keys
        assertTrue(server.start())
        val first = CarSideBluetoothAdapter.listening[Iap2BluetoothServer.IPHONE_IAP2_UUID]
        // accept fails while the server runs, as when Bluetooth is switched off.
        val accept = (Thread.getAllStackTraces().keys - before).single { it.name == "iap2-bt-accept" }
        // The interrupt is how the test makes accept fail. join waits up to 5 s for that thread to
        // end.
        accept.interrupt()
        accept.join(5_000)

        assertTrue(server.start())
        // A second start must register a new listener object for the UUID, not keep the one from
        // the first start.
        assertNotSame(first, CarSideBluetoothAdapter.listening[Iap2BluetoothServer.IPHONE_IAP2_UUID])
        server.stop()
    }

    @Test
    fun b233CarWhoseDialFailsKeepsItsHandsFreeLink() {
        // The profile is stored before the client starts.
        ConnectionProfilePrefs.set(app, ConnectionProfile.BUICK_B233_ACTIVE)
        shadowOf(adapter).setBondedDevices(setOf(car))
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(headset).addConnectedDevice(car)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset)
        // The car does not answer the phone's dial.
        car.createRfcommSocketToServiceRecord(Iap2BluetoothClient.ACCESSORY_IAP2_UUID).close()
        val lines = LinkedBlockingQueue<String>()
        // Named arguments leave the other callbacks at their defaults, and the target provider
        // points at the bonded car.
        val client = Iap2BluetoothClient(app, { lines.add(it) }, targetProvider = { TargetDevicePrefs.Target(car.address, "Buick") })
        assertTrue(client.start())
        // The shadow clock moves only when told: on past B233's inbound-priority window until the dial fails.
        val until = System.currentTimeMillis() + 20_000
        // Each step advances the shadow clock by 1 s and sleeps 50 ms. The loop ends when a log
        // line with the connect prefix appears, or after 20 s of real time.
        while (lines.none { it.startsWith("BT-C: 连接 ") } && System.currentTimeMillis() < until) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            Thread.sleep(50)
        }
        client.stop()
        // After stop, the headset proxy must still list the car as its only connected device.
        assertEquals(listOf(car), headset.connectedDevices)
    }
}
