package io.github.lantevik.carptocar.buick

import java.util.Locale

object B233Identity {
  /**
   * Trimmed name must be exactly "BUICK_" plus four digits, in any letter case.
   */
  private val RECEIVER_NAME = Regex("^BUICK_[0-9]{4}$", RegexOption.IGNORE_CASE)
  private val IDENTITY_MARKERS = listOf("buick", "saic general motors")
  private val MODEL_MARKERS = listOf("b233", "e2lb")

  fun looksLikeBuick(name: String?): Boolean = name?.trim()?.matches(RECEIVER_NAME) == true

  /**
   * A brand label alone is insufficient: every identity marker and at least
   * one model marker must appear in the identity response.
   */
  fun confirmsB233(identityText: String?): Boolean {
    if (identityText.isNullOrBlank()) return false
    // Locale.ROOT keeps lowercasing independent of the device language.
    val normalized = identityText.lowercase(Locale.ROOT)
    if (!IDENTITY_MARKERS.all(normalized::contains)) return false
    return MODEL_MARKERS.any(normalized::contains)
  }
}
