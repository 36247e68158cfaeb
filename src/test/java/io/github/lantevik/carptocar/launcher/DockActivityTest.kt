/*
 * Starts DockActivity under Robolectric and checks what it shows: one button per entry in
 * VirtualLauncher.runningApps, an HH:mm clock, and battery text built from an
 * ACTION_BATTERY_CHANGED broadcast. A second test checks that destroying the activity leaves
 * VirtualLauncher's private dashboardListeners list at the size it had before.
 */
package io.github.lantevik.carptocar.launcher

import android.content.ComponentName
import android.content.Intent
import android.os.BatteryManager
import android.text.format.DateFormat
import android.widget.LinearLayout
import android.widget.TextView
import io.github.lantevik.carptocar.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DockActivityTest {
    /**
     * runningApps is shared static state. It is cleared under its own lock so the next test starts
     * empty.
     */
    @After fun tearDown() { synchronized(VirtualLauncher.runningApps) { VirtualLauncher.runningApps.clear() } }

    @Test
    fun showsRunningAppsClockAndBatteryFromTheBroadcast() {
        VirtualLauncher.runningApps.add(ComponentName("com.example.music", "com.example.music.Player"))
        // The clock is formatted both before and after the activity starts. Either value is
        // accepted, so the test still passes if the minute turns over during setup.
        val before = DateFormat.format("HH:mm", System.currentTimeMillis()).toString()
        val dock = Robolectric.buildActivity(DockActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val apps = dock.findViewById<LinearLayout>(R.id.dockApps)!!
        assertEquals(1, apps.childCount)
        // The expected description is the class name with its package prefix cut to a leading dot.
        assertEquals(".Player", apps.getChildAt(0).contentDescription)
        val clock = dock.findViewById<TextView>(R.id.dockClock)!!.text.toString()
        assertTrue(clock, clock == before || clock == DateFormat.format("HH:mm", System.currentTimeMillis()).toString())

        dock.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        ShadowLooper.idleMainLooper()
        // A level of 37 on a scale of 50 gives 74 percent. The charging status adds the
        // lightning-bolt prefix.
        assertEquals("⚡74%", dock.findViewById<TextView>(R.id.dockBatteryText)!!.text.toString())
    }

    @Test
    fun destroyedDockLeavesNoDashboardListenerBehind() {
        // The list is read by reflection as a live reference, so the size read after destroy comes
        // from the same list.
        val listeners = VirtualLauncher::class.java.getDeclaredField("dashboardListeners").apply { isAccessible = true }.get(null) as List<*>
        val before = listeners.size
        Robolectric.buildActivity(DockActivity::class.java).setup().destroy()
        assertEquals(before, listeners.size)
    }
}
