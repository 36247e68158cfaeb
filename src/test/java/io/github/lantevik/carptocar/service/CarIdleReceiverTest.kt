/*
 * Starts a session before each test, then schedules CarIdleGuard's alarm and fires its
 * PendingIntent by hand through the shadow AlarmManager. The firing must end the wanted session
 * and stop CarPlayService, except while AppUiPresence reports the UI as resumed.
 */
package io.github.lantevik.carptocar.service

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import io.github.lantevik.carptocar.SessionController
import io.github.lantevik.carptocar.bt.AppUiPresence
import io.github.lantevik.carptocar.bt.CarIdleGuard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarIdleReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startSession() {
        SessionController.ensure(app)
        SessionController.startConnection(app)
    }

    @After
    fun endSession() {
        // Disconnecting after every test keeps sessionWanted from carrying over into the next one.
        SessionController.disconnect(app)
    }

    @Test
    fun idleTimeoutDisconnectsAndStopsService() {
        fireIdleAlarm()
        assertFalse(SessionController.sessionWanted)
        // The shadow application records stopService calls, and the first one recorded must name
        // CarPlayService.
        assertEquals(CarPlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun idleTimeoutLeavesSessionWhileScreenIsVisible() {
        AppUiPresence.markResumed()
        try {
            fireIdleAlarm()
            assertTrue(SessionController.sessionWanted)
        } finally {
            AppUiPresence.markPaused()
        }
    }

    /** Schedules the guard's alarm and lets it go off, as AlarmManager would after 30 s. */
    private fun fireIdleAlarm() {
        CarIdleGuard.schedule(app)
        val alarm = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // send() delivers the alarm's intent at once, without waiting on the clock. Idling the
        // main looper then runs whatever the intent triggers.
        shadowOf(alarm).nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
