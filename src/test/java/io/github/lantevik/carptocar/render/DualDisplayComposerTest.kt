/*
 * Starts DualDisplayComposer on a 1920x720 output and collects the four surfaces from
 * onSurfacesReady: dock, app, hi and map. It checks that the hi and map surfaces exist only when
 * their sizes are non-zero. It also checks that the hi app becomes active on request only when its
 * surface exists, and that stop clears that state.
 */
package io.github.lantevik.carptocar.render

import android.graphics.SurfaceTexture
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DualDisplayComposerTest {
    private fun start(appHiW: Int, mapW: Int): Pair<DualDisplayComposer, List<Surface?>> {
        val comp = DualDisplayComposer(Surface(SurfaceTexture(0)), 1920, 720, false)
        var got: List<Surface?> = emptyList()
        comp.onSurfacesReady = { dock, app, hi, map -> got = listOf(dock, app, hi, map) }
        // The sizes are dock 96x720, app 1824x720, hi appHiW by 1080 (or 0 by 0), and map mapW by
        // 720. In the first test, 2736x1080 is the 1824x720 app size times 1.5.
        comp.start(96, 720, 1824, 720, appHiW, if (appHiW > 0) 1080 else 0, mapW, 720)
        // got is read right after start returns, so the test passes only if onSurfacesReady ran
        // before start returned.
        return comp to got
    }

    @Test
    fun handsOutOneSurfacePerDisplayBeforeStartReturns() {
        val (comp, surfaces) = start(2736, 1824)
        // All four surfaces must be non-null and still valid.
        assertEquals(4, surfaces.count { it != null && it.isValid })
        comp.requestActiveApp(true)
        assertTrue(comp.isActiveAppHi)
        comp.stop()
        assertFalse(comp.isActiveAppHi)
    }

    @Test
    fun withoutHiOrMapSizeThoseSurfacesAreMissingAndHiCannotBeActive() {
        val (comp, surfaces) = start(0, 0)
        // With hi and map widths of 0, those two surfaces come back null while dock and app are
        // still present.
        assertEquals(listOf(true, true, false, false), surfaces.map { it != null })
        comp.requestActiveApp(true)
        assertFalse(comp.isActiveAppHi)
        comp.stop()
    }
}
