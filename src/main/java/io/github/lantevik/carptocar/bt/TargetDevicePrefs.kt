/*
 * Stores a single user-chosen target device as an address and a display name in its own private
 * preferences file. Setting null clears the file, and get returns null when no non-blank address
 * is stored.
 */
package io.github.lantevik.carptocar.bt

import android.content.Context

/** 用户选择的目标设备，持久化保存。 */
object TargetDevicePrefs {
  private const val PREFS = "target_device"
  private const val KEY_ADDRESS = "address"
  private const val KEY_NAME = "name"

  data class Target(val address: String, val name: String)

  fun get(context: Context): Target? {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val address = prefs.getString(KEY_ADDRESS, null)?.takeIf { it.isNotBlank() } ?: return null
    /**
     * A missing name falls back to the address, so a Target always has a label.
     */
    return Target(address, prefs.getString(KEY_NAME, null) ?: address)
  }

  fun set(context: Context, target: Target?) {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (target == null) {
      prefs.edit().clear().apply()
    } else {
      prefs.edit()
        .putString(KEY_ADDRESS, target.address)
        .putString(KEY_NAME, target.name)
        .apply()
    }
  }

  /** 地址忽略大小写比较；地址为空时不匹配。 */
  fun matches(target: Target, address: String?): Boolean =
    address?.equals(target.address, ignoreCase = true) == true
}
