/*
 * Feeds PCM to AudioSender and reads what arrives on two loopback UDP sockets. Each data packet is
 * a 12-byte RTP header, a ChaCha20-Poly1305 sealed payload and a trailing 8-byte nonce, and a sync
 * packet of AudioSyncPacket.SIZE goes to the control port. The first feed checks a plain stereo 48
 * kHz packet. The second checks that mono 24 kHz input is duplicated to both channels and
 * resampled with halfway values.
 */
package io.github.lantevik.carptocar.audio

import io.github.lantevik.carptocar.airplay.AirPlayCrypto
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class AudioSenderTest {
    @Test
    fun fedPcmArrivesAsSealedRtpPacketsWithASyncPacket() {
        val loopback = InetAddress.getByName("127.0.0.1")
        DatagramSocket(0, loopback).use { data ->
            DatagramSocket(0, loopback).use { control ->
                data.soTimeout = 5000
                control.soTimeout = 5000
                val key = ByteArray(32) { (it * 7).toByte() }
                val sender = AudioSender("127.0.0.1", data.localPort, key, {}, RuntimeEnvironment.getApplication(),
                    sampleRate = 48000, controlPort = control.localPort)
                assertTrue(sender.open())
                // 1024 stereo frames at the stream's own rate make exactly one packet
                val pcm = ByteArray(4096) { (it * 31).toByte() }
                sender.feedPcm(pcm, pcm.size, 48000, 2)
                // 512 mono frames at half the rate become the next 1024 stereo frames
                val mono = ByteArray(1024) { (it * 13).toByte() }
                sender.feedPcm(mono, mono.size, 24000, 1)
                sender.feedPcm(mono, 2, 24000, 1)

                val buf = ByteArray(8192)
                fun open(): Pair<ByteArray, ByteArray> {
                    val p = DatagramPacket(buf, buf.size).also { data.receive(it) }
                    val packet = buf.copyOf(p.length)
                    // The 12-byte nonce is four zero bytes plus the packet's last 8 bytes. The
                    // additional data is header bytes 4 to 11, the RTP timestamp and SSRC, and the
                    // sealed part lies between header and nonce.
                    val nonce = ByteArray(4) + packet.copyOfRange(packet.size - 8, packet.size)
                    val body = AirPlayCrypto.chachaOpen(key, nonce, packet.copyOfRange(12, packet.size - 8), packet.copyOfRange(4, 12))
                    return packet.copyOf(12) to body
                }
                val (h1, b1) = open()
                assertArrayEquals(pcm, b1)
                // Byte 1 of 0x60 means marker bit clear and payload type 96.
                assertEquals(0x60, h1[1].toInt())
                val (h2, b2) = open()
                // Bytes 6 and 7 are the low half of the big-endian RTP timestamp. The second
                // packet must read 1024, one packet of frames after the first.
                assertEquals(1024, h2[7].toInt() and 0xFF or ((h2[6].toInt() and 0xFF) shl 8))
                // left equals right, and every second frame lies halfway between two source samples
                val s = { i: Int -> (b2[i].toInt() and 0xFF) or (b2[i + 1].toInt() shl 8) }
                val m = { i: Int -> (mono[i].toInt() and 0xFF) or (mono[i + 1].toInt() shl 8) }
                assertEquals(s(8), s(10))
                assertEquals(m(2), s(8))
                assertEquals((m(2) + m(4)) / 2, s(12))

                val sync = DatagramPacket(ByteArray(64), 64).also { control.receive(it) }
                assertEquals(AudioSyncPacket.SIZE, sync.length)
                // 0x90 is RTP version 2 with the extension bit set.
                assertEquals(0x90, sync.data[0].toInt() and 0xFF)
                sender.stop()
            }
        }
    }
}
