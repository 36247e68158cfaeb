/*
 * Remembers per Bluetooth receiver whether B233 was observed, as a boolean in a private
 * preferences file keyed by a hash of the address. wasB233Observed only reads, while rememberB233
 * sets the flag once and reports whether it was new. A null context or an unusable address makes
 * both return false.
 */
package io.github.lantevik.carptocar.bt

import android.content.Context
import java.security.MessageDigest
import java.util.Locale

object ReceiverCompatibilityMemory {
  private const val PREFS = "receiver_protocol_observations_v1"
  private const val PREFIX = "observed_b233_"
  private val addressPattern = Regex("^[0-9A-F]{2}(:[0-9A-F]{2}){5}\$")

  /** Opaque local key; no Bluetooth address is written in plaintext. */
  fun preferenceKey(address: String?): String? {
    val normalized = address
      ?.trim()
      ?.uppercase(Locale.US)
      ?.takeIf(addressPattern::matches)
      ?: return null
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(normalized.toByteArray(Charsets.UTF_8))
    // Keeps the first 12 of the 32 SHA-256 bytes as 24 hex digits after the 14-character prefix.
    return PREFIX + digest.take(12).joinToString(separator = "") { "%02x".format(it) }
  }

  fun wasB233Observed(context: Context?, address: String?): Boolean {
    val key = preferenceKey(address) ?: return false
    val appContext = context?.applicationContext ?: return false
    return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)
  }

  /** Returns true only when this address newly crosses the "known B233" boundary. */
  fun rememberB233(context: Context?, address: String?): Boolean {
    val key = preferenceKey(address) ?: return false
    val appContext = context?.applicationContext ?: return false
    val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val alreadyKnown = prefs.getBoolean(key, false)
    if (alreadyKnown) return false

    prefs.edit().putBoolean(key, true).apply()
    return true
  }
}
