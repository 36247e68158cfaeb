/*
 * Runs CarLifeHuClient against a local engine on 127.0.0.1. It checks the negotiated video size,
 * the first key frame's SPS, the audio format, PCM, media info, and that touches reach the engine
 * in order. The latch waits for three first events: key frame, PCM and media info. tearDown stops
 * the client and closes the engine after each test, and the second test checks that a dropped
 * engine ends the client.
 */
package io.github.lantevik.carptocar.carlife

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.CarLifeEngineStandIn
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class CarLifeHuClientTest {

    /**
     * The engine caps video at 1920x1080 and supplies the song and artist the media info must
     * carry.
     */
    private val engine = CarLifeEngineStandIn(maxW = 1920, maxH = 1080, song = "Night Drive", artist = "The Loops").start()
    private val keyFrames = CopyOnWriteArrayList<ByteArray>()
    private val formats = CopyOnWriteArrayList<Pair<Int, Int>>()
    private val infos = CopyOnWriteArrayList<CarLifeMediaInfo>()
    private val streamSizes = CopyOnWriteArrayList<Pair<Int, Int>>()
    private val got = CountDownLatch(3)
    /**
     * Plain Int, read and written only by the PCM callback, which counts down the latch while it
     * is still zero.
     */
    private var pcmBytes = 0

    /**
     * The callbacks are positional. The video callback keeps only the first key frame, and the
     * stream-size, audio-format and PCM callbacks record into the lists above. The client requests
     * 2560x1440 at 60 fps with connect type 5.
     */
    private val client = CarLifeHuClient("127.0.0.1", { println(it) },
        { data, key -> if (key && keyFrames.isEmpty()) { keyFrames.add(data); got.countDown() } },
        { _, _, _ -> }, { w, h -> streamSizes.add(w to h) },
        { r, ch -> formats.add(r to ch) }, { _, n -> if (pcmBytes == 0) got.countDown(); pcmBytes += n },
        { _, _ -> }, { _, _ -> }, { }, isPlaying = { true },
        onMediaInfo = { infos.add(it); got.countDown() },
        reqMaxW = 2560, reqMaxH = 1440, reqFps = 60, connectType = 5,
        fpsProbeIds = CarLifeProtocol.FRAME_RATE_PROBE_IDS)

    @After fun tearDown() { client.stop(); engine.close() }

    @Test
    fun negotiatesSizeDeliversFramesPcmMediaInfoAndSendsTouches() {
        assertTrue(client.start())
        assertTrue(got.await(10, TimeUnit.SECONDS))
        // the engine fits 2560x1440 into its 1920x1080; the frames' SPS (1088 rows cropped) says the same
        assertEquals(1920 to 1080, client.negotiatedSize)
        assertEquals(1920 to 1080, H264Sps.parseAnnexB(keyFrames[0]))
        assertTrue(client.videoSizeConfirmed)
        assertEquals(listOf(1920 to 1080), streamSizes)
        // The engine records the requested size as headUnitDisplay, not the negotiated one.
        assertEquals("2560x1440", engine.headUnitDisplay)
        assertEquals(5, engine.connectType)
        assertEquals(48000 to 2, formats[0])
        assertEquals("Night Drive", infos[0].song)
        assertEquals("The Loops", infos[0].artist)
        assertEquals(180_000, infos[0].duration)

        client.touchDown(10, 20); client.touchMove(30, 40)
        // withPointer combines POINTER_DOWN with pointer 1, which the engine receives as action
        // 0x105.
        client.touchAction(CarLifeProtocol.TouchAction.withPointer(CarLifeProtocol.TouchAction.POINTER_DOWN, 1), 50, 60)
        client.touchUp(30, 40)
        val deadline = System.currentTimeMillis() + 5000
        // Touches reach the engine on its own thread, so the test waits up to 5 s for all four.
        while (engine.touches.size < 4 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf(
            CarLifeEngineStandIn.Touch(CarLifeProtocol.TOUCH_DOWN, -1, 10, 20),
            CarLifeEngineStandIn.Touch(CarLifeProtocol.TOUCH_MOVE, -1, 30, 40),
            CarLifeEngineStandIn.Touch(CarLifeProtocol.TOUCH_ACTION, 0x105, 50, 60),
            CarLifeEngineStandIn.Touch(CarLifeProtocol.TOUCH_UP, -1, 30, 40)), engine.touches)
        assertEquals(4, client.sentTouchCount)
    }

    @Test
    fun engineDropEndsTheClient() {
        assertTrue(client.start())
        assertTrue(got.await(10, TimeUnit.SECONDS))
        // After the engine drops its sockets, the client must stop running within 5 s.
        engine.dropConnections()
        val deadline = System.currentTimeMillis() + 5000
        while (client.isRunning() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(client.isRunning())
    }
}
