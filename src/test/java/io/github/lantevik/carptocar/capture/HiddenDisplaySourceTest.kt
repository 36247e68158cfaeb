/*
 * Attaching HiddenDisplaySource to a 1920x720 encoder surface at density 320 must create four
 * named virtual displays with fixed sizes. VirtualLauncher's active app display must then be the
 * grid display. tearDown detaches VirtualLauncher so its state does not carry into the next test.
 */
package io.github.lantevik.carptocar.capture

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.view.Surface
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiddenDisplaySourceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    @After fun tearDown() = VirtualLauncher.detach()

    @Test
    fun attachBuildsDockAppHiAndMapDisplaysOnTheEncoderSurface() {
        HiddenDisplaySource(ctx).attach(Surface(SurfaceTexture(0)), 1920, 720, 320)
        val sizes = (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays
            .filter { it.name.startsWith("CarPlay") }
            .associate { d -> d.name to android.graphics.Point().also { d.getRealSize(it) }.let { "${it.x}x${it.y}" } }
        // Dock 96 plus app 1824 make the 1920 width. The Hi display is 1.5 times the app display:
        // 1824x720 becomes 2736x1080.
        assertEquals(mapOf("CarPlayDock" to "96x720", "CarPlayApp" to "1824x720", "CarPlayAppHi" to "2736x1080", "CarPlayMap" to "1824x720"), sizes)
        // Touches on the app area then go to the supersampled display the grid was put on.
        assertEquals(VirtualLauncher.gridDisplayId, VirtualLauncher.activeAppDisplayId())
    }
}
