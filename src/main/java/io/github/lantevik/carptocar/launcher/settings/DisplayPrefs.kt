/*
 * Persists projection scale, touch-move throttle and the last session's car and stream resolution
 * in one private SharedPreferences file. Each getter clamps what it reads and each setter clamps
 * before writing, so a stored value that is out of range still comes back within bounds.
 * recordSession writes the baseline, updateLastStream later refreshes only the stream size, and
 * lastSession reads both back. Every write uses apply(), which updates the in-memory values at
 * once and commits to disk in the background.
 */
package io.github.lantevik.carptocar.launcher.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * 显示与交互相关的持久化偏好：投屏比例、触屏节流、车机上次分辨率。
 */
object DisplayPrefs {

    /**
     * Every key below lives in this single file, so the scale, throttle and session values share
     * one store.
     */
    private const val PREFS_NAME = "settings"

    private const val KEY_SCALE = "display_scale_percent"
    private const val KEY_MOVE_THROTTLE = "move_throttle_ms"
    private const val KEY_LAST_CAR_WIDTH = "last_car_width"
    private const val KEY_LAST_CAR_HEIGHT = "last_car_height"
    private const val KEY_LAST_CAR_FROM_CAR = "last_car_from_car"
    private const val KEY_LAST_STREAM_WIDTH = "last_stream_width"
    private const val KEY_LAST_STREAM_HEIGHT = "last_stream_height"

    /**
     * Scale is in percent and clamped to 30..160 on both read and write; for example, 200 is
     * stored as 160 and 10 reads back as 30.
     */
    const val SCALE_DEFAULT = 100
    const val SCALE_MIN = 30
    const val SCALE_MAX = 160
    const val SCALE_STEP = 5

    /**
     * Throttle is in milliseconds and clamped to 0..48; the default of 0 adds no extra delay.
     */
    const val MOVE_THROTTLE_MAX = 48
    const val MOVE_THROTTLE_DEFAULT = 0

    /** 固定帧率。 */
    const val FPS = 60

    /**
     * Snapshot returned by lastSession; the car size is always positive, while the stream size may
     * be 0.
     */
    data class LastSession(
        val carWidth: Int,
        val carHeight: Int,
        val carFromCar: Boolean,
        /** 投屏流分辨率；无记录时为 0。 */
        val streamWidth: Int,
        val streamHeight: Int,
    )

    fun scalePercent(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_SCALE, SCALE_DEFAULT)
            .coerceIn(SCALE_MIN, SCALE_MAX)

    fun setScalePercent(context: Context, percent: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_SCALE, percent.coerceIn(SCALE_MIN, SCALE_MAX))
            .apply()
    }

    fun moveThrottleMs(context: Context): Int =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_MOVE_THROTTLE, MOVE_THROTTLE_DEFAULT)
            .coerceIn(0, MOVE_THROTTLE_MAX)

    fun setMoveThrottleMs(context: Context, ms: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_MOVE_THROTTLE, ms.coerceIn(0, MOVE_THROTTLE_MAX))
            .apply()
    }

    fun recordSession(
        context: Context,
        carWidth: Int,
        carHeight: Int,
        carFromCar: Boolean,
        streamWidth: Int,
        streamHeight: Int,
    ) {
        // A non-positive car size is dropped entirely, so a valid baseline is never overwritten
        // and lastSession's null check keeps meaning "no session recorded".
        if (carWidth <= 0 || carHeight <= 0) return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_CAR_WIDTH, carWidth)
            .putInt(KEY_LAST_CAR_HEIGHT, carHeight)
            .putBoolean(KEY_LAST_CAR_FROM_CAR, carFromCar)
            .putInt(KEY_LAST_STREAM_WIDTH, streamWidth)
            .putInt(KEY_LAST_STREAM_HEIGHT, streamHeight)
            .apply()
    }

    /**
     * 仅回写投屏流分辨率。只在已有 recordSession 基线时生效，
     * 不碰车机尺寸；值未变化时不写入。
     */
    fun updateLastStream(context: Context, streamWidth: Int, streamHeight: Int) {
        if (streamWidth <= 0 || streamHeight <= 0) return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The baseline test checks only the stored car width, not the height.
        if (prefs.getInt(KEY_LAST_CAR_WIDTH, 0) <= 0) return
        // Skips the write when nothing changed. With no stream stored, both sizes read as 0, and
        // since the arguments are positive they always differ, so the first call writes.
        if (prefs.getInt(KEY_LAST_STREAM_WIDTH, 0) == streamWidth &&
            prefs.getInt(KEY_LAST_STREAM_HEIGHT, 0) == streamHeight
        ) return
        prefs.edit()
            .putInt(KEY_LAST_STREAM_WIDTH, streamWidth)
            .putInt(KEY_LAST_STREAM_HEIGHT, streamHeight)
            .apply()
    }

    fun lastSession(context: Context): LastSession? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val width = prefs.getInt(KEY_LAST_CAR_WIDTH, 0)
        val height = prefs.getInt(KEY_LAST_CAR_HEIGHT, 0)
        // Returns null until recordSession has stored a positive car size.
        if (width <= 0 || height <= 0) return null
        // A missing car-source flag reads as true, and a missing stream size reads as 0.
        return LastSession(
            carWidth = width,
            carHeight = height,
            carFromCar = prefs.getBoolean(KEY_LAST_CAR_FROM_CAR, true),
            streamWidth = prefs.getInt(KEY_LAST_STREAM_WIDTH, 0),
            streamHeight = prefs.getInt(KEY_LAST_STREAM_HEIGHT, 0),
        )
    }
}
