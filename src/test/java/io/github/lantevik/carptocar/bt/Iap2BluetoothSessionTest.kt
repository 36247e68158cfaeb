package io.github.lantevik.carptocar.bt

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.ParcelUuid
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.CarIap2StandIn
import stubs.CarSideBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CarSideBluetoothAdapter::class])
class Iap2BluetoothSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val car = adapter.getRemoteDevice("00:11:22:33:44:55")
    private val endpoints = LinkedBlockingQueue<Iap2SenderSession.CarPlayEndpoint>()

    @Before
    fun bluetoothOn() {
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

        val ep = endpoints.poll(20, TimeUnit.SECONDS)!!
        assertEquals(listOf("CarHotspot", "psk-12345", "127.0.0.1", "7000"),
            listOf(ep.ssid, ep.passphrase, ep.ipAddresses.single(), ep.airPlayPort.toString()))
        // The car subscribes to now playing after 0x4301; the phone answers from its provider.
        val until = System.currentTimeMillis() + 10_000
        while (standIn.nowPlayingTitles.isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(listOf("Song"), standIn.nowPlayingTitles)

        standIn.close()
        assertTrue(closed.await(10, TimeUnit.SECONDS))
        server.stop()
    }

    @Test
    fun phoneDialingAnOlderCarGetsItsHotspotAndEndpoint() {
        shadowOf(car).setUuids(arrayOf(ParcelUuid(Iap2BluetoothClient.ACCESSORY_IAP2_UUID)))
        shadowOf(adapter).setBondedDevices(setOf(car))
        val creds = LinkedBlockingQueue<Iap2SenderSession.WifiConfiguration>()
        CarIap2StandIn("OldCar", "psk-67890", "127.0.0.1", 7001, legacyWifi = true)
            .answerDial(car, Iap2BluetoothClient.ACCESSORY_IAP2_UUID)
        val client = Iap2BluetoothClient(app, {}, { endpoints.add(it) }, { creds.add(it) }, {}, { null }, null, {})
        assertTrue(client.start())

        val wifi = creds.poll(20, TimeUnit.SECONDS)!!
        assertEquals(Iap2SenderSession.WifiConfiguration("OldCar", "psk-67890", 6, 3), wifi)
        assertEquals(7001, endpoints.poll(20, TimeUnit.SECONDS)!!.airPlayPort)
        client.stop()
    }
}
