/*
 * Checks that TouchRouter.onContact sends each single-contact report to the dock display or the
 * app display, in that display's own coordinates, and that a tap on the letterbox hint card
 * reaches no display. A fake ICarInput records every pointer call as a string and hands out
 * display ids. setUp puts it into CarInputClient's private "service" field before
 * VirtualLauncher.attach creates the displays. tearDown clears that field, detaches the launcher
 * and resets the router, so no display or contact state carries into the next test.
 */
package io.github.lantevik.carptocar.input

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.view.Surface
import io.github.lantevik.carptocar.launcher.LetterboxHintController
import io.github.lantevik.carptocar.launcher.VirtualLauncher
import io.github.lantevik.carptocar.render.OverlayCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TouchRouterTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val calls = ArrayList<String>()
    /**
     * createDisplay pre-increments this, so the first display created gets id 11 and the later
     * ones 12, 13 and 14, which are the ids that setUp's comment and the expected strings use.
     */
    private var lastId = 10
    private val input = object : ICarInput {
        override fun pointerDown(display: Int, x: Int, y: Int) = calls.add("down $display $x,$y")
        override fun pointerMove(display: Int, x: Int, y: Int) = calls.add("move $display $x,$y")
        override fun pointerUp(display: Int, x: Int, y: Int) = calls.add("up $display $x,$y")
        override fun createDisplay(name: String, width: Int, height: Int, dpi: Int, surface: Surface, flag: Boolean) = ++lastId
        override fun releaseDisplay(id: Int) {}
        override fun resizeDisplay(id: Int, width: Int, height: Int, dpi: Int) = false
    }
    /**
     * The field is written with a null receiver, so this works only for static fields, such as the
     * backing fields of Kotlin objects like CarInputClient and LetterboxHintController.
     */
    private fun set(owner: Any, name: String, value: Any?) =
        owner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    /**
     * Every report uses contact id 0, so each test drives one finger. A second down report while
     * the finger is down arrives as a move.
     */
    private fun touch(x: Int, y: Int, down: Boolean) = TouchRouter.onContact(ctx, TouchReports.Contact(0, x, y, down))

    @Before fun setUp() {
        // A 1000x600 stream at 160 dpi: 80 px left dock (display 11), app area 920x600 (12),
        // supersampled 1380x900 (13, active after attach), map (14).
        set(CarInputClient, "service", input)
        VirtualLauncher.attach(ctx, Surface(SurfaceTexture(0)), 1000, 600, 160) {}
    }
    @After fun tearDown() { set(CarInputClient, "service", null); VirtualLauncher.detach(); TouchRouter.reset() }

    @Test
    fun touchGoesToTheDockOrTheAppDisplayInItsOwnCoordinates() {
        touch(40, 300, true); touch(40, 300, false)
        touch(350, 200, true); touch(360, 210, true); touch(360, 210, false)
        // The dock is 80 px wide and unscaled, so (40,300) stays (40,300) on display 11. For the
        // app area, x drops the dock width and both axes scale by 1380/920 = 1.5 onto display 13:
        // (350,200) becomes (270,200) and then (405,300), and (360,210) becomes (420,315).
        assertEquals(listOf("down 11 40,300", "up 11 40,300", "down 13 405,300", "move 13 420,315", "up 13 420,315"), calls)
    }

    @Test
    fun aTapOnTheHintCardIsKeptFromTheDisplaysAndDismissesIt() {
        set(LetterboxHintController, "card", OverlayCard(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), RectF(400f, 500f, 700f, 560f)))
        // (500,520) lies inside the card's rect, 400..700 by 500..560, so both the press and the
        // lift land on the card.
        touch(500, 520, true); touch(500, 520, false)
        assertEquals(emptyList<String>(), calls)
        assertFalse(LetterboxHintController.isVisible)
    }
}
