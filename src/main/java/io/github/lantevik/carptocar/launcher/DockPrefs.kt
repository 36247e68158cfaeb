/*
 * Stores the dock's width percentage, scrim opacity and wallpaper blur in the "settings" shared
 * preferences, clamping every value to its range both when writing and when reading. Changes to
 * scrim or blur call every registered listener right away, which is how an open dock re-applies
 * them.
 */
package io.github.lantevik.carptocar.launcher

import android.content.Context
import android.content.SharedPreferences

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Dock 的设置：宽度比例、遮罩不透明度、壁纸模糊。
 */
object DockPrefs {

    private const val PREFS_NAME = "settings"
    private const val KEY_SCRIM = "dockScrimOpacity"
    // 默认遮罩不透明度
    const val DEFAULT_SCRIM = 20
    private const val KEY_BLUR = "dockBlur"
    // 默认模糊程度
    const val DEFAULT_BLUR = 40
    private const val KEY_WIDTH = "dockWidthPercent"
    const val WIDTH_MIN = 50
    const val WIDTH_MAX = 100
    const val WIDTH_STEP = 5
    const val WIDTH_DEFAULT = 100

    /**
     * Clamping on read also corrects out-of-range values stored before the limits applied, for
     * example 30 reads back as 50.
     */
    fun widthPercent(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_WIDTH, WIDTH_DEFAULT).coerceIn(WIDTH_MIN, WIDTH_MAX)

    fun setWidthPercent(context: Context, percent: Int) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_WIDTH, percent.coerceIn(WIDTH_MIN, WIDTH_MAX)).apply()

    /**
     * A copy-on-write set lets listeners be added or removed while notifyListeners iterates, and
     * ignores a second add of the same listener.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    /** scrim 透明度 / 模糊半径变了——底栏要立即重上 */
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 0（全透）~100（不透明） */
    fun scrimOpacity(context: Context): Int =
        prefs(context).getInt(KEY_SCRIM, DEFAULT_SCRIM).coerceIn(0, 100)

    /** 高斯模糊半径 0（不糊）~100（最糊） */
    fun blur(context: Context): Int =
        prefs(context).getInt(KEY_BLUR, DEFAULT_BLUR).coerceIn(0, 100)

    fun setScrimOpacity(context: Context, value: Int) {
        // apply() updates the in-memory preferences immediately and writes to disk later, so
        // listeners notified on the next line already read the new value.
        prefs(context).edit().putInt(KEY_SCRIM, value.coerceIn(0, 100)).apply()
        notifyListeners()
    }

    fun setBlur(context: Context, value: Int) {
        prefs(context).edit().putInt(KEY_BLUR, value.coerceIn(0, 100)).apply()
        notifyListeners()
    }

    private fun notifyListeners() {
        // runCatching keeps one throwing listener from stopping the rest from being notified.
        for (l in listeners) runCatching { l() }
    }
}
