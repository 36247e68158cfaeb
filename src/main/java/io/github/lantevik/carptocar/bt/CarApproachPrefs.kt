/*
 * Keeps the car-approach auto-start state in the app's private SharedPreferences file named by
 * PREFS_NAME. That state covers the on/off and silent-UI switches, the last trigger time, the
 * car's ACL link flag, the manual-disconnect suppression flag with its timestamp, and when each
 * permission prompt was last shown. Every accessor opens the same file by name, so a later read
 * sees an earlier write. Every write goes through apply(), which updates the in-memory copy at
 * once and saves to disk asynchronously. Suppression is stored as flag plus time and is only
 * interpreted through CarApproachPolicy.suppressionActive, so callers should read it with
 * suppressed rather than by key.
 */
package io.github.lantevik.carptocar.bt

import android.content.Context

object CarApproachPrefs {
    /**
     * Every key below carries the car_approach_ prefix and lives in this one file.
     */
    private const val PREFS_NAME = "settings"
    private const val KEY_ENABLED = "car_approach_autostart"
    private const val KEY_SILENT_UI = "car_approach_silent_ui"
    private const val KEY_LAST_TRIGGER = "car_approach_last_trigger_at"
    private const val KEY_BATTERY_PROMPT_AT = "car_approach_battery_prompt_at"
    private const val KEY_OVERLAY_PROMPT_AT = "car_approach_overlay_prompt_at"
    // KEY_ACL_CONNECTED：目标车机的 ACL 链路当前是否处于连接态。
    private const val KEY_ACL_CONNECTED = "car_approach_acl_connected"
    // KEY_SUPPRESSED：用户「手动断开」后挂的抑制标志——期间车机 ACL_CONNECTED 不触发自启，
    // 直到下次 ACL_DISCONNECTED 才清。
    private const val KEY_SUPPRESSED = "car_approach_suppressed"
    // KEY_SUPPRESSED_AT：KEY_SUPPRESSED 置位的时刻——读取时用它做时效判断（见 CarApproachPolicy.suppressionActive）。
    private const val KEY_SUPPRESSED_AT = "car_approach_suppressed_at"
    /**
     * enabled() falls back to this when the key was never written, so auto-start is on until the
     * user turns it off.
     */
    const val DEFAULT_ENABLED = true

    /** 电池优化权限提示的重复提醒间隔：一周。 */
    const val BATTERY_PROMPT_INTERVAL_MILLIS = 7L * 24 * 60 * 60 * 1000

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, DEFAULT_ENABLED)

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** 车机会话界面静默开关。 */
    fun silentUi(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SILENT_UI, false)

    fun setSilentUi(context: Context, silent: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SILENT_UI, silent).apply()
    }

    /**
     * Returns 0 both when nothing has triggered yet and after markTriggered(context, 0L), so
     * callers treat a positive value as trigger state worth resetting.
     */
    fun lastTriggerAt(context: Context): Long =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_TRIGGER, 0L)

    /** 记录一次自启触发。传 0 表示清空（断连后复位，下次靠近即可再次触发）。 */
    fun markTriggered(context: Context, at: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_TRIGGER, at).apply()
    }

    /**
     * Defaults to false, so before any ACL event has been seen the car counts as disconnected.
     */
    fun aclConnected(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACL_CONNECTED, false)

    fun setAclConnected(context: Context, connected: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ACL_CONNECTED, connected).apply()
    }

    /** 「手动断开」抑制标志当前是否生效（含时效判断，见 [CarApproachPolicy.suppressionActive]）。 */
    fun suppressed(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        // Raw defaults are false and 0, so a suppression that was never set reaches the policy as
        // inactive with no timestamp.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return CarApproachPolicy.suppressionActive(
            prefs.getBoolean(KEY_SUPPRESSED, false),
            prefs.getLong(KEY_SUPPRESSED_AT, 0L),
            now,
        )
    }

    /** 设/清「手动断开」抑制标志，同步记时刻（供 [suppressed] 时效判断）。 */
    fun setSuppressed(context: Context, suppressed: Boolean, at: Long = System.currentTimeMillis()) {
        // Both keys go through one editor, so apply() commits flag and time together; clearing
        // always stores time 0, whatever at is passed.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SUPPRESSED, suppressed)
            .putLong(KEY_SUPPRESSED_AT, if (suppressed) at else 0L)
            .apply()
    }

    /** 电池优化权限提示是否该给了（从未给过，或距上次已满 [BATTERY_PROMPT_INTERVAL_MILLIS]）。 */
    fun batteryPromptDue(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val last = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_BATTERY_PROMPT_AT, 0L)
        // The default 0 means the prompt was never shown, so it is due at once; any non-positive
        // stored value is treated the same way.
        if (last <= 0L) return true
        // The interval is 604,800,000 ms. With last = 1,000,000 and now = 605,800,000, the
        // difference equals the interval, so the prompt is due. If the clock moved back and now <
        // last, the difference is negative and it is not due.
        return now - last >= BATTERY_PROMPT_INTERVAL_MILLIS
    }

    fun markBatteryPrompt(context: Context, at: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong(KEY_BATTERY_PROMPT_AT, at).apply()
    }

    /** 「显示在其他应用上层」权限提示是否该给了（同电池提示：首次，或距上次已满一周）。 */
    fun overlayPromptDue(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        val last = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_OVERLAY_PROMPT_AT, 0L)
        // Reuses the battery prompt's weekly interval, but its own key tracks it, so the two
        // prompts come due independently.
        if (last <= 0L) return true
        return now - last >= BATTERY_PROMPT_INTERVAL_MILLIS
    }

    fun markOverlayPrompt(context: Context, at: Long = System.currentTimeMillis()) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putLong(KEY_OVERLAY_PROMPT_AT, at).apply()
    }
}
