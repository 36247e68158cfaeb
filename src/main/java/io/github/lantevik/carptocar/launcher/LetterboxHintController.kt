package io.github.lantevik.carptocar.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat
import io.github.lantevik.carptocar.render.OverlayCard
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.SysShell
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

/**
 * 留白提示卡：应用在虚拟屏上以留白（letterbox）显示时，在应用区底部叠一张卡片，
 * 点按即为该应用开启强制横屏。每个包每次会话只提示一次。
 */
object LetterboxHintController {

    private const val PROBE_DELAY_MS = 1500L
    private val displayRegex = Regex("""Display: mDisplayId=(\d+)""")

    @Volatile private var card: OverlayCard? = null
    @Volatile private var cardPkg: String? = null
    @Volatile private var appContext: Context? = null
    /** Packages already hinted in this session. */
    private val hinted = Collections.synchronizedSet(HashSet<String>())
    /** Every schedule and clear bumps this, so a probe that was overtaken shows nothing. */
    private val generation = AtomicInteger()

    val isVisible: Boolean get() = card != null

    /** (x, y) 为流坐标。 */
    fun contains(x: Int, y: Int): Boolean = card?.bounds?.contains(x.toFloat(), y.toFloat()) == true

    fun scheduleProbe(context: Context, reason: String, displayId: Int = VirtualLauncher.activeAppDisplayId()) {
        val gen = generation.incrementAndGet()
        val app = context.applicationContext
        appContext = app
        Bg.run("letterbox-probe") {
            Thread.sleep(PROBE_DELAY_MS)
            if (generation.get() != gen || displayId < 0) return@run
            val pkg = letterboxedTopPackage(SysShell.exec("dumpsys activity activities", 4000).output, displayId)
                ?: return@run
            if (pkg in hinted || AppOrientationCompat.isEnabled(app, pkg) || generation.get() != gen) return@run
            show(app, pkg)
            VirtualLauncher.logSink?.invoke("LETTERBOX: $pkg 留白显示（$reason，display=$displayId）——已显示提示卡")
        }
    }

    /**
     * Package of the top standard task on [displayId] when its activity reports letterboxed
     * bounds in the dump, else null.
     */
    fun letterboxedTopPackage(dump: String, displayId: Int): String? {
        var cur = -1
        var pkg: String? = null
        for (line in dump.lineSequence()) {
            displayRegex.find(line)?.let {
                if (pkg != null) return null
                cur = it.groupValues[1].toInt()
            }
            if (cur != displayId) continue
            if (pkg == null) {
                pkg = VirtualLauncher.taskRegex.find(line)?.groupValues?.get(2)
                continue
            }
            // The first answer after the top task belongs to its top activity; a second task ends the search.
            if (VirtualLauncher.taskRegex.containsMatchIn(line)) return null
            if ("areBoundsLetterboxed=" in line) return pkg.takeIf { "areBoundsLetterboxed=true" in line }
        }
        return null
    }

    private fun show(context: Context, pkg: String) {
        val area = VirtualLauncher.appAreaRect() ?: return
        val d = VirtualLauncher.uiDensity()
        val pm = context.packageManager
        val label = runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
        val text = "$label 两侧留白——点此强制横屏"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 14f * d }
        val pad = 12f * d
        val w = (paint.measureText(text) + 2 * pad).toInt().coerceIn(1, area.width().toInt().coerceAtLeast(1))
        val h = (paint.textSize + 2 * pad).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 12f * d, 12f * d,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE0202428.toInt() })
            drawText(text, pad, pad - paint.ascent(), paint)
        }
        val left = area.centerX() - w / 2f
        val top = area.bottom - h - 24f * d
        val c = OverlayCard(bmp, RectF(left, top, left + w, top + h))
        hinted.add(pkg)
        cardPkg = pkg
        card = c
        VirtualLauncher.setOverlayCard(c)
    }

    /** 点按卡片：为该应用开启强制横屏并收起卡片。 */
    fun onTap() {
        val pkg = cardPkg
        val ctx = appContext
        clear()
        if (pkg == null || ctx == null) return
        AppOrientationCompat.setEnabledAsync(ctx, pkg, true) { result ->
            VirtualLauncher.logSink?.invoke("LETTERBOX: $pkg 强制横屏 → $result")
        }
    }

    fun clear() {
        generation.incrementAndGet()
        val had = card != null
        card = null
        cardPkg = null
        if (had) VirtualLauncher.setOverlayCard(null)
    }

    /** 新会话：收起卡片，并允许再次提示所有应用。 */
    fun resetSession() {
        clear()
        hinted.clear()
    }
}
