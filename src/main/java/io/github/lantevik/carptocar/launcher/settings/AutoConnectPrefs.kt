/*
 * Reads and writes one boolean under a fixed key in the app-private "settings" file, falling back
 * to DEFAULT_ENABLED when the key was never written.
 */
package io.github.lantevik.carptocar.launcher.settings

import android.content.Context

/**
 * Launch-time auto-connect switch, stored in plain SharedPreferences.
 * Default ON.
 */
object AutoConnectPrefs {

    private const val PREFS_NAME = "settings"

    private const val KEY_ENABLED = "auto_connect_on_launch"

    const val DEFAULT_ENABLED = true

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, DEFAULT_ENABLED)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * an enabled() call made right afterwards already returns the new value.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
