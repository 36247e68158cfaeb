/*
 * Counts the views added to the shadow window manager. After attach, one view is expected (the
 * touch probe); a second appears once a session has been idle for 45 s, and user interaction
 * removes it again. A second test checks that no dim view appears outside a session, even after
 * 120 s.
 */
package io.github.lantevik.carptocar.ui

import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class ScreenDimmerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private fun overlays() = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views.size

    /**
     * Grants the overlay permission so attach is able to add windows.
     */
    @Before fun setUp() { ShadowSettings.setCanDrawOverlays(true) }
    /**
     * Detach, then idle, so any removals it posts run before the next test.
     */
    @After fun tearDown() { ScreenDimmer.detach(); ShadowLooper.idleMainLooper() }

    @Test
    fun dimsAfter45IdleSecondsInASessionAndTouchRestores() {
        ScreenDimmer.attach(ctx)
        ScreenDimmer.setSessionActive(true)
        ShadowLooper.idleMainLooper()
        assertEquals(1, overlays()) // touch probe only
        // Idles 44 s and then 1 s, so the dim overlay must be absent just before the 45 s mark and
        // present right at it.
        ShadowLooper.idleMainLooper(44, SECONDS)
        assertEquals(1, overlays())
        ShadowLooper.idleMainLooper(1, SECONDS)
        assertEquals(2, overlays())
        ScreenDimmer.onUserInteraction()
        assertEquals(1, overlays())
    }

    @Test
    fun noDimOutsideASession() {
        ScreenDimmer.attach(ctx)
        ShadowLooper.idleMainLooper()
        ScreenDimmer.onUserInteraction()
        // Outside a session, even 120 s after an interaction, only the probe remains.
        ShadowLooper.idleMainLooper(120, SECONDS)
        assertEquals(1, overlays())
    }
}
