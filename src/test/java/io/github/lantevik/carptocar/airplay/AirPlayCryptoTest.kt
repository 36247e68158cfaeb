/*
 * Checks the control-channel cipher end to end. X25519 agreement gives both sides the same secret,
 * and HKDF-SHA512 with one salt and two info strings turns it into a write key and a read key. Two
 * ControlCipher objects built with those keys swapped must then open each other's frames. The key
 * fields are rebuilt for each test instance.
 */
package io.github.lantevik.carptocar.airplay

import org.bouncycastle.crypto.InvalidCipherTextException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class AirPlayCryptoTest {
    private val eph = AirPlayCrypto.x25519Generate()
    private val peer = AirPlayCrypto.x25519Generate()
    private val secret = AirPlayCrypto.x25519Shared(eph.privateKey, peer.publicKey)
    private val write = AirPlayCrypto.hkdfSha512(secret, "Control-Salt".toByteArray(), "Control-Write-Encryption-Key".toByteArray())
    private val read = AirPlayCrypto.hkdfSha512(secret, "Control-Salt".toByteArray(), "Control-Read-Encryption-Key".toByteArray())

    @Test
    fun controlFramesOpenOnThePeerAcrossSplitReads() {
        assertArrayEquals(secret, AirPlayCrypto.x25519Shared(peer.privateKey, eph.publicKey))
        val phone = ControlCipher(read, write)
        // The car's cipher takes the keys in the opposite order, so the key the phone writes with
        // is the one the car reads with.
        val car = ControlCipher(write, read)
        val msg = ByteArray(3000) { it.toByte() }
        val wire = phone.encrypt(msg)
        // three frames of 1422, 1422 and 156 bytes, each with a 2-byte length and a 16-byte tag
        assertEquals(3000 + 3 * 18, wire.size)
        // Cutting at 1500 splits the second frame: the first frame is 2 + 1422 + 16 = 1440 bytes,
        // so 60 bytes of the second frame come back in rest and must be put before the next read.
        val first = car.decrypt(wire.copyOfRange(0, 1500))
        val second = car.decrypt(first.rest + wire.copyOfRange(1500, wire.size))
        assertArrayEquals(msg, first.data + second.data)
        assertEquals(0, second.rest.size)
    }

    @Test
    fun tamperedFrameFailsToOpen() {
        val wire = ControlCipher(read, write).encrypt("GET /info".toByteArray())
        // Byte 5 lies inside the sealed payload after the 2-byte length, so flipping one bit there
        // must make the tag check throw InvalidCipherTextException.
        wire[5] = (wire[5].toInt() xor 1).toByte()
        try {
            ControlCipher(write, read).decrypt(wire)
            fail("a tampered frame opened")
        } catch (expected: InvalidCipherTextException) {
        }
    }
}
