/*
 * Runs resolveCardGesture through Router, a small model that keeps cardPressed and pressed the way
 * TouchRouter keeps its card state. Sequences of reports then show which presses the card owns and
 * which go on to the displays.
 */
package io.github.lantevik.carptocar.launcher

import org.junit.Assert.assertEquals
import org.junit.Test

class CardGestureTest {

    /** Feeds reports through the rule the way TouchRouter keeps its card state. */
    private class Router {
        var cardPressed = false
        var pressed = false
        fun report(visible: Boolean, down: Boolean, hit: Boolean): CardGesture {
            val g = resolveCardGesture(visible, cardPressed, down, hit, pressed)
            when (g) {
                // CONSUME stores the current down flag. The card stays the owner while the finger
                // is held, even off the card, and lets go on the lift.
                CardGesture.CONSUME -> cardPressed = down
                CardGesture.TAP -> cardPressed = false
                // NOT_HANDLED records whether a display press is in progress. A later press that
                // moves onto the card can then stay with the displays.
                CardGesture.NOT_HANDLED -> { cardPressed = false; pressed = down }
            }
            return g
        }
    }

    @Test
    fun pressOnCardIsOwnedByTheCardAndTapsOnlyWhenLiftedOnIt() {
        val r = Router()
        assertEquals(CardGesture.CONSUME, r.report(visible = true, down = true, hit = true))
        assertEquals(CardGesture.CONSUME, r.report(visible = true, down = true, hit = false))
        assertEquals(CardGesture.TAP, r.report(visible = true, down = false, hit = true))

        r.report(visible = true, down = true, hit = true)
        // A press that began on the card and lifts off it is still consumed, but it is not a TAP.
        assertEquals(CardGesture.CONSUME, r.report(visible = true, down = false, hit = false))
    }

    @Test
    fun dragFromElsewhereOrHiddenCardGoesToTheDisplays() {
        val r = Router()
        assertEquals(CardGesture.NOT_HANDLED, r.report(visible = true, down = true, hit = false))
        // Report 97 left pressed true, so moving onto the card, and lifting there, stays with the
        // displays.
        assertEquals(CardGesture.NOT_HANDLED, r.report(visible = true, down = true, hit = true))
        assertEquals(CardGesture.NOT_HANDLED, r.report(visible = true, down = false, hit = true))
        // With the card hidden, even a press right on it goes to the displays.
        assertEquals(CardGesture.NOT_HANDLED, r.report(visible = false, down = true, hit = true))
    }
}
