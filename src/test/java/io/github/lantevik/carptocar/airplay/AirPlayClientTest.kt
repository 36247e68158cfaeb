/*
 * Checks AirPlayClient against CarAirPlayStandIn on loopback. It covers pair-setup and pair-verify
 * step counts across connects, pairing again when the car's key changes, and a plain session when
 * pairing is declined or a remembered rejection skips it. It also covers a paired session whose
 * frames, touch events and tunnelled iAP2 traffic reach the car. car() and client() add everything
 * they create to opened, and tearDown closes all of it after each test.
 */
package io.github.lantevik.carptocar.airplay

import android.app.Application
import io.github.lantevik.carptocar.iap2.CarPlayNowPlaying
import io.github.lantevik.carptocar.iap2.Iap2MessageIds
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import io.github.lantevik.carptocar.video.VideoSender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CarAirPlayStandIn
import stubs.CarIap2StandIn
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AirPlayClientTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val opened = ArrayList<AutoCloseable>()

    @After
    fun tearDown() = opened.forEach { runCatching { it.close() } }

    /**
     * A pin other than the client's setup code, as in the "0000" test, makes pair-setup fail
     * deterministically.
     */
    private fun car(pin: String = Srp6aClient.SETUP_CODE, decline: Boolean = false) =
        CarAirPlayStandIn(pin, decline, log = {}).start().also { opened += it }

    /**
     * The endpoint carries the car's receiver id and SSID, the same values the rejection test
     * passes to PairingMemory.receiverKey.
     */
    private fun client(car: CarAirPlayStandIn) = AirPlayClient(
        Iap2SenderSession.CarPlayEndpoint(
            ssid = "CarHotspot",
            airPlayPort = car.port, ipAddresses = listOf(car.host), deviceIdentifier = car.receiverId,
        ),
        { }, context, { null }, { },
    ).also { c -> opened += AutoCloseable { c.close() } }

    /**
     * Polls check every 20 ms and fails naming what after 5 s.
     */
    private fun await(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Puts a 4-byte 0,0,0,1 start code before each NAL unit and joins them; sps, pps and a 4-byte
     * unit give 3 × 4 + 9 + 4 + 4 = 29 bytes.
     */
    private fun annexB(vararg nals: ByteArray) = nals.fold(ByteArray(0)) { acc, n -> acc + byteArrayOf(0, 0, 0, 1) + n }

    private val sps = byteArrayOf(0x67, 0x42, 0xC0.toByte(), 0x1F, 0xDA.toByte(), 0x01, 0x40, 0x16, 0xE8.toByte())
    private val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())

    @Test
    fun pairSetupGivesKeysAndTheNextConnectOnlyVerifies() {
        val car = car()
        val keys = client(car).runPairing()
        assertNotNull(keys)
        // A first pairing runs all three setup steps and then two verify steps; the second client
        // only verifies, which adds two more.
        assertEquals(3, car.pairSetupSteps.get())
        assertEquals(2, car.pairVerifySteps.get())

        val second = client(car)
        assertNotNull(second.runPairing())
        assertEquals(3, car.pairSetupSteps.get())
        assertEquals(4, car.pairVerifySteps.get())
        // The encrypted control channel carries the session set-up.
        assertEquals(1280, second.runSetup()?.displayWidth)
    }

    @Test
    fun aCarThatForgotThePhoneGetsPairSetupAfterTheRejectedVerify() {
        assertNotNull(client(car()).runPairing())
        // Same receiver id, but a new key and wiped pairings: the M2 signature doesn't match, setup runs again.
        val wiped = car()
        assertNotNull(client(wiped).runPairing())
        assertEquals(3, wiped.pairSetupSteps.get())
        assertEquals(3, wiped.pairVerifySteps.get())
    }

    @Test
    fun aReceiverSigningWithAnotherKeyThanTheRememberedOneIsNotVerifiedButPairedAgain() {
        val first = car()
        assertNotNull(client(first).runPairing())
        assertNotNull(client(car()).runPairing()) // the phone now remembers the other car's key under the same id
        assertNotNull(client(first).runPairing())
        // Two full pair-setups of three steps each: the first pairing, and the one after the other
        // car replaced the remembered key.
        assertEquals(6, first.pairSetupSteps.get())
    }

    @Test
    fun aCarThatDeclinesPairingGetsAPlainSessionWithAnAesScreenStream() {
        val car = car(decline = true)
        val client = client(car)
        assertNull(client.runPairing())
        // Declining marks pairing unsupported but not forbidden or terminal, so the client goes on
        // without it.
        assertTrue(client.pairingUnsupported && !client.pairingForbidden && !client.pairingTerminal)

        assertTrue(client.reconnect())
        val setup = client.runSetup()!!
        // Without a shared secret the screen stream uses AES-CTR. The first submission carries
        // sps, pps and a unit flagged true; the second carries a unit flagged false.
        val stream = client.runScreenStream(null, setup.displayUuid)!!
        assertTrue(stream.cipher is StreamFrameCipher.AesCtr)
        val sender = VideoSender(car.host, stream.dataPort, stream.cipher, setup.displayWidth, setup.displayHeight, 30, { })
        opened += AutoCloseable { sender.stop() }
        assertTrue(sender.startPassthrough())
        assertTrue(sender.submitH264(annexB(sps, pps, byteArrayOf(0x65, 1, 2, 3)), true))
        assertTrue(sender.submitH264(annexB(byteArrayOf(0x41, 4, 5, 6, 7)), false))
        await("two AES frames") { car.videoFrames.get() == 2 }
        assertEquals(0, car.videoBadFrames.get())
    }

    @Test
    fun aRememberedDeterministicRejectionSkipsPairSetup() {
        val car = car(pin = "0000")
        val first = client(car)
        assertNull(first.runPairing())
        val trouble = first.pairingTrouble!!
        // With the "0000" pin, the pair-setup rejection is deterministic and terminal. Recording
        // its stage and raw code under the receiver key is what the gate reads next.
        assertTrue(trouble.deterministic && first.pairingTerminal && first.pairSetupRejected)
        val key = PairingMemory.receiverKey(null, car.receiverId, "CarHotspot")
        PairingMemory.record(context, key, trouble.stage, trouble.rawCode)
        val setupSteps = car.pairSetupSteps.get()

        // The next round, as SessionController runs it: the gate skips pairing for a plain session.
        assertEquals(PairingGate.SKIP_SETUP, PairingMemory.decide(PairingMemory.read(context), key, System.currentTimeMillis()))
        val next = client(car)
        next.skipPairing("remembered rejection")
        assertTrue(next.reconnect())
        assertNotNull(next.runSetup())
        // The setup-step count is unchanged, so the second client never started pair-setup.
        assertEquals(setupSteps, car.pairSetupSteps.get())
    }

    @Test
    fun aPairedSessionStreamsFramesTheCarDecryptsAndTakesItsTouch() {
        val car = car()
        val client = client(car)
        val secret = client.runPairing()!!.sharedSecret
        val setup = client.runSetup()!!
        // The paired session's display comes from the car, and with the shared secret the stream
        // uses ChaCha rather than AES-CTR.
        assertTrue(setup.displayFromCar)
        val events = CopyOnWriteArrayList<Map<String, Any?>>()
        client.connectEventChannel(secret, setup) { events += it }

        val stream = client.runScreenStream(secret, setup.displayUuid)!!
        assertTrue(stream.cipher is StreamFrameCipher.ChaCha)
        val sender = VideoSender(car.host, stream.dataPort, stream.cipher, setup.displayWidth, setup.displayHeight, 30, { })
        opened += AutoCloseable { sender.stop() }
        assertTrue(sender.startPassthrough())
        assertTrue(sender.submitH264(annexB(sps, pps, byteArrayOf(0x65, 1, 2, 3)), true))
        assertTrue(sender.submitH264(annexB(byteArrayOf(0x41, 4, 5, 6, 7)), false))
        await("two ChaCha frames") { car.videoFrames.get() == 2 }
        assertTrue(car.videoConfigBytes > 0)
        assertEquals(0, car.videoBadFrames.get())
        // The car's touch arrives on the event channel as a hidSendReport for the session's one
        // HID device UUID.
        await("the car's touch on the picture") { events.isNotEmpty() }
        assertEquals("hidSendReport", events[0]["type"])
        assertEquals(setup.hidDeviceUuids.single(), events[0]["uuid"])

        // Through the tunnel the car's iAP2 side identifies itself, then gets the phone's now playing.
        val iap2 = CarIap2StandIn("CarHotspot", "psk", car.host, car.port).also { car.tunnelIap2 = it }
        client.nowPlayingSource = { CarPlayNowPlaying("Song", "Artist", "Album", 180_000, 1, 5_000, appName = "Music") }
        // Setting car.tunnelIap2 before runIapTunnel hands the tunnel's iAP2 bytes to that
        // instance. Identification must be accepted before pushNowPlaying, whose title the car
        // then records.
        assertNotNull(client.runIapTunnel(secret))
        await("identification accepted") { Iap2MessageIds.IDENTIFICATION_ACCEPTED in iap2.received }
        client.pushNowPlaying()
        await("now playing at the car") { iap2.nowPlayingTitles.isNotEmpty() }
        assertEquals(listOf("Song"), iap2.nowPlayingTitles)
    }
}
