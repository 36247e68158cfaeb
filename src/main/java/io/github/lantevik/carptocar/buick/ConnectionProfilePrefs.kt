/*
 * Persists the chosen ConnectionProfile by its id in a private preferences file on the application
 * context. A stored id that matches no profile reads back as AUTO.
 */
package io.github.lantevik.carptocar.buick

import android.content.Context

object ConnectionProfilePrefs {
  private const val FILE = "connection_profile"
  private const val KEY = "profile"

  /** 未保存或无法识别时默认 AUTO。 */
  fun get(context: Context): ConnectionProfile =
    ConnectionProfile.byId(
      context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)
        .getString(KEY, null),
    )

  fun set(context: Context, profile: ConnectionProfile) {
    context.applicationContext
      .getSharedPreferences(FILE, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY, profile.id)
      .apply()
  }
}
