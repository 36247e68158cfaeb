/*
 * Draws the phone's system wallpaper into a bitmap of the requested size, scaled to cover it and
 * cropped evenly around the center, and counts system-wallpaper changes. The first
 * aspectFillCanvas call starts watching color changes; each change that includes the system
 * wallpaper raises version on the main thread and passes the new value to every registered
 * listener.
 */
package io.github.lantevik.carptocar.ui

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 手机系统壁纸：按目标尺寸等比铺满（居中裁切）。系统壁纸一变，version 加一并通知监听者。
 */
object WallpaperStore {

    /**
     * Adding the same lambda again keeps one entry; dispatch iterates a snapshot, so a listener
     * may unregister during its own call.
     */
    private val listeners = CopyOnWriteArraySet<(Long) -> Unit>()

    @Volatile var version = 0L
        private set

    @Volatile private var watching = false

    fun addListener(listener: (Long) -> Unit) { listeners.add(listener) }

    fun removeListener(listener: (Long) -> Unit) { listeners.remove(listener) }

    /** Returns null when the wallpaper can't be read or the size is empty; may throw SecurityException. */
    fun aspectFillCanvas(context: Context, width: Int, height: Int): Bitmap? {
        if (width <= 0 || height <= 0) return null
        val wm = WallpaperManager.getInstance(context)
        watch(wm)
        val src = wm.drawable ?: return null
        // An unknown intrinsic size falls back to the target's, which gives a scale of 1 on that
        // axis.
        val iw = src.intrinsicWidth.takeIf { it > 0 } ?: width
        val ih = src.intrinsicHeight.takeIf { it > 0 } ?: height
        // The larger factor covers both sides; the overflow is cut evenly on each side.
        val scale = maxOf(width / iw.toFloat(), height / ih.toFloat())
        // Example: target 200x100 and source 100x100 give scale max(2, 1) = 2, so the source is
        // drawn at 200x200 with top -50, cropping 50 rows above and below.
        val dw = (iw * scale).toInt()
        val dh = (ih * scale).toInt()
        val left = (width - dw) / 2
        val top = (height - dh) / 2
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        src.setBounds(left, top, left + dw, top + dh)
        src.draw(Canvas(out))
        return out
    }

    private fun watch(wm: WallpaperManager) {
        if (watching) return
        watching = true
        wm.addOnColorsChangedListener({ _, which ->
            if (which and WallpaperManager.FLAG_SYSTEM != 0) {
                // Only changes flagged for the system wallpaper count; runCatching keeps one
                // throwing listener from skipping the rest.
                version++
                for (l in listeners) runCatching { l(version) }
            }
        }, Handler(Looper.getMainLooper()))
    }
}
