/*
 * Runs one audio session end to end against CarAirPlayStandIn on loopback: pairing, setup,
 * choosing a profile and opening the audio stream. It then sends PCM through AudioSender until the
 * car reports decrypted packets.
 */
package io.github.lantevik.carptocar.airplay

import android.app.Application
import io.github.lantevik.carptocar.audio.AudioCodec
import io.github.lantevik.carptocar.audio.AudioProfileMemory
import io.github.lantevik.carptocar.audio.AudioSender
import io.github.lantevik.carptocar.audio.AudioTuning
import io.github.lantevik.carptocar.iap2.Iap2SenderSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CarAirPlayStandIn

@RunWith(RobolectricTestRunner::class)
class AirPlayAudioTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so each test gets its own started car, which
     * tearDown closes.
     */
    private val car = CarAirPlayStandIn(log = {}).start()

    @After
    fun tearDown() = car.close()

    @Test
    fun theAudioChannelDeliversPacketsTheCarDecrypts() {
        val client = AirPlayClient(
            Iap2SenderSession.CarPlayEndpoint(ssid = "CarHotspot", airPlayPort = car.port, ipAddresses = listOf(car.host)),
            { }, context, { null }, { },
        )
        val secret = client.runPairing()!!.sharedSecret
        client.runSetup()!!
        // Without the flag AAC-LC is offered first; with it, ordering over a fresh
        // AudioProfileMemory.Entry must put PCM first.
        assertEquals(AudioCodec.AAC_LC, client.audioCandidates(false).first().codec)
        val profile = AudioProfileMemory.order(client.audioCandidates(true), AudioProfileMemory.Entry()).first()
        assertEquals(AudioCodec.PCM, profile.codec)

        val info = client.runAudioStream(secret, profile, AudioTuning.RAW_SPF)!!
        val sender = AudioSender(car.host, info.dataPort, info.streamKey, { }, context,
            sampleRate = info.sampleRate, codec = profile.codec, streamType = profile.streamType, controlPort = info.controlPort)
        assertTrue(sender.open())
        // 8192 bytes of a pattern that varies by index, fed in one call with the stream's sample
        // rate.
        val pcm = ByteArray(8192) { (it * 31).toByte() }
        sender.feedPcm(pcm, pcm.size, info.sampleRate, 2)
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms for up to 5 s until two packets are decrypted and one sync packet has
        // arrived; the error reports the counts seen.
        while (car.audioDecrypted.get() < 2 || car.audioSyncPackets.get() < 1) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("audio: ${car.audioPackets.get()} packets, ${car.audioDecrypted.get()} decrypted")
            Thread.sleep(20)
        }
        // Every packet the car received must have decrypted.
        assertEquals(car.audioPackets.get(), car.audioDecrypted.get())
        sender.stop()
        client.close()
    }
}
