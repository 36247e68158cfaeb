/*
 * Checks that fast changes to SignalWavesView.state leave no stale animator behind. The count of
 * running ValueAnimators is taken as a base with frames paused. Going CONNECTING then IDLE must
 * return the count to that base, CONNECTING then CONNECTED must leave exactly one extra, and
 * detaching the view must drop back to the base.
 */
package io.github.lantevik.carptocar.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SignalWavesViewTest {
    @Test
    fun quickStateChangesLeaveOnlyTheCurrentAnimationRunning() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = SignalWavesView(activity)
        activity.setContentView(view)
        ShadowLooper.idleMainLooper()
        ShadowChoreographer.setPaused(true) // no frames from here on, so started animators stay running
        // The base covers animators that were already running before any state change, so only
        // this view's animators are counted.
        val base = ValueAnimator.getCurrentAnimationsCount()

        view.state = SignalWavesView.State.CONNECTING
        view.state = SignalWavesView.State.IDLE
        ShadowLooper.idleMainLooper()
        // The animator started for CONNECTING must be gone once the state turns to IDLE.
        assertEquals(base, ValueAnimator.getCurrentAnimationsCount())
        view.state = SignalWavesView.State.CONNECTING
        view.state = SignalWavesView.State.CONNECTED
        ShadowLooper.idleMainLooper()
        // Exactly one animator, the one for CONNECTED, may remain.
        assertEquals(base + 1, ValueAnimator.getCurrentAnimationsCount())
        (view.parent as ViewGroup).removeView(view)
        // Removing the view from its parent must cancel its running animator.
        assertEquals(base, ValueAnimator.getCurrentAnimationsCount())
    }
}
