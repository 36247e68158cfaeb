/*
 * Covers the stored memory of pairing rejections. A rejection recorded for a receiver key makes
 * decide return SKIP_SETUP for that same key until TTL_MS has passed. Other keys, expired records
 * and recoverable codes give NORMAL, and clear removes the record. Robolectric supplies the
 * application context the record is stored through.
 */
package io.github.lantevik.carptocar.airplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingMemoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun deterministicRejectionOfTheSameReceiverSkipsSetupUntilItExpires() {
        // With a blank public key, receiverKey falls back to the device identifier, as the next
        // assertion shows.
        val key = PairingMemory.receiverKey(publicKey = " ", deviceIdentifier = "AA:BB", ssid = "Car")
        assertEquals("AA:BB", key)
        PairingMemory.record(context, key, PairingStage.PAIR_SETUP, PairingErrorCode.AUTHENTICATION.code)
        val stored = PairingMemory.read(context)!!
        val now = System.currentTimeMillis()
        assertEquals(PairingGate.SKIP_SETUP, PairingMemory.decide(stored, key, now))
        assertEquals(PairingGate.NORMAL, PairingMemory.decide(stored, "other", now))
        // At exactly atMillis + TTL_MS the record already counts as expired.
        assertEquals(PairingGate.NORMAL, PairingMemory.decide(stored, key, stored.atMillis + PairingMemory.TTL_MS))
        PairingMemory.clear(context)
        assertNull(PairingMemory.read(context))
    }

    @Test
    fun recoverableRejectionsAreRetriedNotRemembered() {
        // A BUSY rejection stored for the same key still yields NORMAL, and policy retries it at
        // the same stage instead of remembering it.
        val busy = PairingRejection("k", PairingStage.PAIR_VERIFY, PairingErrorCode.BUSY.code, 0L)
        assertEquals(PairingGate.NORMAL, PairingMemory.decide(busy, "k", 1L))
        assertEquals(true, PairingPolicy.shouldRetrySameStage(PairingErrorCode.of(busy.rawCode)))
        assertEquals(false, PairingPolicy.shouldTryPairedFastPath(PairingStage.PAIR_VERIFY, PairingErrorCode.AUTHENTICATION))
        // decode returns null for this five-field line rather than a rejection.
        assertNull(PairingRejection.decode("a|b|PAIR_SETUP|2|5"))
    }
}
