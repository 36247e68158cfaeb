/*
 * Tests the link engine with two instances wired by hand. Output taken from one is fed to the
 * other, time is passed as explicit milliseconds, and events are drained with pollEvent. The cases
 * cover synchronization, acknowledged control data, resending after a lost frame, a link that dies
 * when never acknowledged, the responder's outstanding limit, and a repeated EA frame that is
 * acknowledged but delivered once.
 */
package io.github.lantevik.carptocar.iap2

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Iap2LinkEngineTest {
    private val phone = Iap2LinkEngine()
    private val car = Iap2LinkEngine()

    private fun shuttle(now: Long) {
        // Each round delivers the phone's output to the car and then the car's reply back, and six
        // rounds complete every exchange in these tests.
        repeat(6) {
            car.feed(phone.takeOutput(), now)
            phone.feed(car.takeOutput(), now)
        }
    }

    private fun controlEvents(engine: Iap2LinkEngine): List<ByteArray> =
        generateSequence { engine.pollEvent() }.filterIsInstance<Iap2LinkEngine.Event.Control>().map { it.bytes }.toList()

    @Test
    fun synchronizationThenAcknowledgedControlData() {
        car.startResponder(0)
        phone.start(0)
        shuttle(0)
        assertEquals(Iap2LinkEngine.State.NORMAL, phone.state)
        assertEquals(Iap2LinkEngine.State.NORMAL, car.state)
        phone.sendControl(byteArrayOf(0x40, 0x40, 0, 6, 0x1D, 0), 10)
        shuttle(10)
        assertArrayEquals(byteArrayOf(0x40, 0x40, 0, 6, 0x1D, 0), controlEvents(car).single())
        // A null deadline means no resend timer is pending once everything is acknowledged.
        assertEquals(null, phone.nextDeadlineMillis())
    }

    @Test
    fun lostDataIsRetransmittedAndALinkThatNeverAcksDies() {
        car.startResponder(0)
        phone.start(0)
        shuttle(0)
        phone.sendControl(byteArrayOf(1, 2, 3), 0)
        phone.takeOutput() // lost on the air
        val deadline = phone.nextDeadlineMillis()!!
        // Advancing to the deadline makes the phone resend the frame, which the next shuttle
        // delivers.
        phone.advanceTime(deadline)
        shuttle(deadline)
        assertArrayEquals(byteArrayOf(1, 2, 3), controlEvents(car).single())

        phone.sendControl(byteArrayOf(4), deadline)
        var now = deadline
        // The car is never fed again, so each deadline brings another resend until the engine
        // gives up with DEAD. The 600 s bound and the null break stop the loop if it never does.
        while (phone.state != Iap2LinkEngine.State.DEAD && now < 600_000) {
            now = phone.nextDeadlineMillis() ?: break
            phone.advanceTime(now)
            phone.takeOutput()
        }
        assertEquals(Iap2LinkEngine.State.DEAD, phone.state)
        assertTrue(generateSequence { phone.pollEvent() }.any { it is Iap2LinkEngine.Event.Dead })
    }

    @Test
    fun aResponderKeepsNoMoreOutstandingThanTheInitiatorsMaxOutgoing() {
        phone.startResponder(0)
        car.start(0)
        shuttle(0)
        car.sendControl(byteArrayOf(0x40, 0x40, 0, 6, 0x1D, 0), 0) // its ack opens the phone's window
        shuttle(0)
        var sent = 0
        phone.onFrameSent = { _, _, _, _, length -> if (length > 0) sent++ }
        repeat(20) { phone.sendControl(byteArrayOf(it.toByte()), 0) }
        // The phone, as responder, keeps at most as many unacknowledged frames as the car allows,
        // four here. The rest go out in order as acks arrive during the next shuttle.
        assertEquals(4, sent)
        shuttle(0)
        assertEquals((0 until 20).toList(), controlEvents(car).map { it.single().toInt() })
    }

    @Test
    fun eaDataIsAcknowledgedAndAResentCopyIsNotDeliveredAgain() {
        var lastSequence = 0
        phone.onFrameReceived = { _, sequence, _, _, _ -> lastSequence = sequence }
        val ea = ArrayList<ByteArray>()
        phone.onEaData = { ea += it }
        car.startResponder(0)
        phone.start(0)
        shuttle(0)
        // The hand-built frame uses the sequence number after the last one the phone received.
        val sequence = (lastSequence + 1).toByte()
        // Header: start bytes 0xFF 0x5A, total length 13 (8 header, 1 checksum, 3 payload, 1
        // checksum), control 0x40, sequence, ack 0, EA session.
        val header = byteArrayOf(0xFF.toByte(), 0x5A, 0, 13, 0x40, sequence, 0, Iap2LinkEngine.SESSION_EA.toByte())
        // Each checksum makes its bytes sum to zero modulo 256: the header checksum is the negated
        // header sum, and -24 balances 7 + 8 + 9.
        val frame = header + (-header.sum()).toByte() + byteArrayOf(7, 8, 9) + (-24).toByte()
        phone.feed(frame, 10)
        // The phone's reply acknowledges the frame by carrying its sequence in byte 6.
        assertEquals(sequence, phone.takeOutput()[6])
        phone.feed(frame, 20)
        // The repeated copy must not reach onEaData a second time.
        assertEquals(1, ea.size)
    }
}
