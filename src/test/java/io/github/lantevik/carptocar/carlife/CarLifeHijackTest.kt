/*
 * Checks that calling stop and then prewarm again at once, while the first worker is still in its
 * handshake, leaves exactly one extra live worker. Workers are counted as live threads named
 * "carlife-hijack", taken against a snapshot from before the test.
 */
package io.github.lantevik.carptocar.carlife

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CarLifeHijackTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun workers() = Thread.getAllStackTraces().keys.filter { it.name == "carlife-hijack" && it.isAlive }.toSet()

    @After
    fun tearDown() = CarLifeHijack.stop()

    @Test
    fun prewarmRightAfterStopDuringAHandshakeLeavesOneWorker() {
        // An engine that takes the connections but never answers keeps the worker in its handshake.
        val silent = with(CarLifeProtocol) { listOf(PORT_CMD, PORT_VIDEO, PORT_MEDIA, PORT_TTS, PORT_TOUCH) }
            .map { ServerSocket(it, 50, InetAddress.getLoopbackAddress()) }
        try {
            val before = workers()
            CarLifeHijack.prewarm(app) {}
            // 300 ms gives the first worker time to connect and enter its handshake before stop.
            Thread.sleep(300)
            CarLifeHijack.stop()
            CarLifeHijack.prewarm(app) {}
            Thread.sleep(4_000) // the first handshake gives up after 3 s
            // After 4 s the first worker has had time to give up, so only the second may remain.
            assertEquals(1, (workers() - before).size)
        } finally {
            // Closing in finally frees the ports even when the assertion fails.
            silent.forEach { it.close() }
        }
    }
}
