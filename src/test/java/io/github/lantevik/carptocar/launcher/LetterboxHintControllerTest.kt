/*
 * Passes a text dump of displays, their tasks and each task's areBoundsLetterboxed flag to
 * letterboxedTopPackage. It checks that only the first task under the probed display decides the
 * result.
 */
package io.github.lantevik.carptocar.launcher

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LetterboxHintControllerTest {
    /**
     * Display 0's task and task #40 on display 12 are both flagged true. The answer for display 12
     * therefore changes only with $boxed on the portrait task, the first one listed there.
     */
    private fun dump(boxed: Boolean) = """
        Display: mDisplayId=0
          * Task{a1 #3 type=standard A=10100:com.example.home U=0}
              areBoundsLetterboxed=true
        Display: mDisplayId=12
          * Task{b2 #41 type=standard A=10200:com.example.portrait U=0}
            * Hist  #0: ActivityRecord{c3 u0 com.example.portrait/.Main t41}
              areBoundsLetterboxed=$boxed
          * Task{d4 #40 type=standard A=10300:com.example.other U=0}
              areBoundsLetterboxed=true
    """.trimIndent()

    @Test
    fun onlyTheTopTaskOfTheProbedDisplayDecides() {
        assertEquals("com.example.portrait", LetterboxHintController.letterboxedTopPackage(dump(true), 12))
        // With the top task not letterboxed, the result is null, even though a lower task on the
        // same display is letterboxed.
        assertNull(LetterboxHintController.letterboxedTopPackage(dump(false), 12))
    }
}
