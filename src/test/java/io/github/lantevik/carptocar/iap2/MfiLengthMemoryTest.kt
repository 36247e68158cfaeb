/*
 * Checks how outcomes remembered per car name reorder a baseline list of lengths. A remembered
 * success goes first, and lengths that stayed silent or were rejected sink to the back, silent
 * ahead of rejected. Robolectric provides the context the memory is stored through.
 */
package io.github.lantevik.carptocar.iap2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MfiLengthMemoryTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val baseline = listOf(20, 32, 16)

    @Test
    fun rememberedSuccessLeadsAndSilentThenRejectedLengthsSink() {
        MfiLengthMemory.recordSilent(ctx, "Car A", 20)
        MfiLengthMemory.recordRejected(ctx, "Car A", 32)
        MfiLengthMemory.recordSuccess(ctx, "Car A", 16)
        // From the baseline 20, 32, 16: success 16 leads, then silent 20, then rejected 32.
        assertEquals(listOf(16, 20, 32), MfiLengthMemory.orderAttempts(baseline, MfiLengthMemory.load(ctx, "Car A")))
    }

    @Test
    fun silenceOnTheRememberedLengthForgetsTheSuccess() {
        MfiLengthMemory.recordSuccess(ctx, "Car B", 20)
        MfiLengthMemory.recordSilent(ctx, "Car B", 20)
        // Silence on 20 after its success forgets the success, so 20 sinks behind 32 and 16, which
        // keep their baseline order.
        assertEquals(listOf(32, 16, 20), MfiLengthMemory.orderAttempts(baseline, MfiLengthMemory.load(ctx, "Car B")))
    }
}
