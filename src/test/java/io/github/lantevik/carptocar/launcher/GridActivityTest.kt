/*
 * Registers two launcher activities with Robolectric's package manager and opens GridActivity. It
 * waits until the activity's GridView shows both apps, sorted by label, then attaches
 * VirtualLauncher to a 1920x720 surface and clicks the first item. The click must produce a LAUNCH
 * log line for the alpha package on the app display whose id is VirtualLauncher.appHiDisplayId.
 */
package io.github.lantevik.carptocar.launcher

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.ViewGroup
import android.widget.GridView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GridActivityTest {
    /**
     * Detaching, clearing the log sink and dropping the apps cache keep this test's displays,
     * listener and app list out of later tests.
     */
    @After fun tearDown() { VirtualLauncher.detach(); VirtualLauncher.logSink = null; VirtualLauncher.invalidateAppsCache() }

    @Test
    fun listsLaunchableAppsAndLaunchesOneThroughVirtualLauncher() {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Zeta is registered before Alpha, so the alphabetical order asserted below cannot come
        // from registration order.
        for ((pkg, label) in listOf("com.example.zeta" to "Zeta", "com.example.alpha" to "Alpha")) {
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
                    applicationInfo = ApplicationInfo().apply { packageName = pkg }
                }
            })
        }
        // Drops any app list cached by an earlier test, so the grid is built from the two entries
        // just registered.
        VirtualLauncher.invalidateAppsCache()
        val root = Robolectric.buildActivity(GridActivity::class.java).setup().get().window.decorView
        // Walks the view tree level by level, where each level is the children of the one before.
        // ifEmpty returning null ends the sequence, and the first GridView found is used.
        val grid = generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().filterIsInstance<GridView>().first()
        val deadline = System.currentTimeMillis() + 10_000
        // Sleeps on the wall clock and idles the main looper until the adapter holds two items or
        // 10 s pass, so work posted to the main looper gets delivered.
        while ((grid.adapter?.count ?: 0) < 2 && System.currentTimeMillis() < deadline) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
        assertEquals(listOf("Alpha", "Zeta"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as VirtualLauncher.AppEntry).label })

        VirtualLauncher.attach(RuntimeEnvironment.getApplication(), Surface(SurfaceTexture(0)), 1920, 720, 320) {}
        val log = LinkedBlockingQueue<String>()
        VirtualLauncher.logSink = { if (it.startsWith("LAUNCH(")) log.add(it) }
        // Position 0 is Alpha after sorting, which is why the log line must name
        // com.example.alpha.
        grid.performItemClick(null, 0, 0)
        // Waits up to 20 s for the first LAUNCH line and fails the test with "no launch" if none
        // arrives.
        val line = log.poll(20, TimeUnit.SECONDS) ?: error("no launch")
        assertTrue(line, line.startsWith("LAUNCH(com.example.alpha): hi=true disp=${VirtualLauncher.appHiDisplayId}"))
    }
}
