/*
 * Runs Iap2SenderSession over an in-memory stream pair, with the car side attached to the other
 * end. If the car never starts the session within the timeout, run must return an endpoint with an
 * empty SSID. If the link closes first, run must throw IOException. The last test checks that the
 * now-playing body puts the album under parameter 6 of item 0.
 */
package io.github.lantevik.carptocar.iap2

import io.github.lantevik.carptocar.transport.Iap2LinkChannel
import io.github.lantevik.carptocar.transport.InMemoryStreamPair
import java.io.IOException
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CarIap2StandIn

@RunWith(RobolectricTestRunner::class)
class Iap2SenderSessionTest {
    private val pair = InMemoryStreamPair()
    /**
     * sendsStartSession = false keeps the car from ever starting the session.
     */
    private val car = CarIap2StandIn("Car", "psk", "127.0.0.1", 7000, sendsStartSession = false)

    private fun session() = Iap2SenderSession(
        Iap2LinkChannel(pair.sideA), {}, "AA:BB:CC:DD:EE:FF", "Phone", {}, {},
        RuntimeEnvironment.getApplication(), null, false,
    )

    @Test
    fun noStartSessionInTimeGivesAnEndpointWithoutSsid() {
        car.attach(pair.sideB)
        assertEquals("", session().run(3_000).ssid)
    }

    @Test
    fun linkClosingBeforeStartSessionFailsRun() {
        car.attach(pair.sideB)
        thread(isDaemon = true) {
            // Closing only after the car has seen the availability message makes the link drop
            // while run is waiting for the session to start.
            while (Iap2MessageIds.CARPLAY_AVAILABILITY !in car.received) Thread.sleep(20)
            car.close()
        }
        assertThrows(IOException::class.java) { session().run(20_000) }
    }

    @Test
    fun nowPlayingCarriesTheAlbumUnderTheAlbumTitleId() {
        val np = CarPlayNowPlaying("Song", "Artist", "Album", 180_000, 1, 5_000, appName = "Music")
        // The body is parsed twice: parameter 0 holds the item, and the item's own parameters
        // carry the album at id 6.
        val item = Iap2Csm.parseParams(Iap2Csm.parseParams(Iap2NowPlaying.body(np)).first { it.id == 0 }.value)
        assertEquals("Album", item.first { it.id == 6 }.asString())
    }
}
