/*
 * Drives ConnectBudget with a hand-moved clock and a list of logged lines, checking that a stage
 * running past its budget is logged and reported as over budget, and that nothing is overdue once
 * streaming has begun.
 */
package io.github.lantevik.carptocar.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectBudgetTest {
    @Test
    fun stagesOverTheirBudgetAreFlagged() {
        var now = 0L
        val lines = ArrayList<String>()
        val budget = ConnectBudget(clock = { now }, sink = { lines += it })
        budget.markStreaming()
        // markStreaming before begin logs nothing.
        assertTrue(lines.isEmpty())
        budget.begin("test")
        now = 1_000L
        assertEquals(1_000L, budget.enter(ConnectStage.WIFI))
        assertTrue(lines.last(), !lines.last().contains("超预算"))
        // One millisecond past WIFI's budget, overdue must name the WIFI stage.
        now += ConnectStage.WIFI.budgetMs + 1
        assertTrue(budget.overdue()!!.contains(ConnectStage.WIFI.label))
        budget.enter(ConnectStage.PAIRING)
        // Entering the next stage logs a line that carries the over-budget marker for the stage
        // that overran.
        assertTrue(lines.last(), lines.last().contains("超预算"))
        budget.markStreaming()
        now += 10 * 60_000L
        // After markStreaming, no stage is overdue, even 10 minutes later.
        assertNull(budget.overdue())
        // WIFI lasted budgetMs + 1 ms, and the summary is expected to show that as 60s together
        // with the over-budget marker.
        assertTrue(budget.summary().contains("${ConnectStage.WIFI.label} 60s（超预算）"))
    }
}
