package io.github.lantevik.carptocar.net

/**
 * 解析 AirPlay 的 features 位图（`features=` 字段，64 位分两段逗号分隔的十六进制数，
 * 例如 `0x20000,0x1E`：第一段为低 32 位，第二段为高 32 位）。
 *
 *  bit 7   (0x80)         — SupportsScreen：支持 AirPlay Mirroring。
 *  bit 37  (0x2000000000) — SupportsCarPlayControl。
 *  bit 38  (0x4000000000) — HomeKit 配对/加密握手。
 *
 * 本类只做解析与按位判定。
 */
object AirPlayFeatures {

  /** bit 7：AirPlay Mirroring（SupportsScreen）。 */
  const val SCREEN: Long = 0x80L

  /** bit 38：HomeKit 配对/加密握手。 */
  const val HK_PAIRING_AND_ENCRYPT: Long = 0x4000000000L

  /** bit 37：SupportsCarPlayControl。 */
  const val CARPLAY_CONTROL: Long = 0x2000000000L

  /**
   * 解析 `features=` 的值；格式非法返回 null。两段分别按十六进制解析，
   * 第一段为低 32 位，第二段（可省略）为高 32 位。
   */
  fun parse(txt: String?): Long? {
    // Null, blank or comma-only input leaves no parts and yields null; more than two parts is also
    // rejected.
    val parts = txt?.trim().orEmpty()
      .split(",")
      .map(String::trim)
      .filter(String::isNotEmpty)
    if (parts.isEmpty() || parts.size > 2) return null

    val lower = parseHex(parts[0]) ?: return null
    val upper = if (parts.size == 2) parseHex(parts[1]) ?: return null else 0L
    // toLongOrNull accepts a leading sign, so a value like "-1" parses; negatives are rejected
    // here.
    if (lower < 0 || upper < 0) return null
    // Example: "0x20000,0x1E" gives (0x1E shl 32) or 0x20000 = 0x1E00020000.
    return (upper shl 32) or lower
  }

  /**
   * 给定 features 是否带配对位（bit 38）。未解析返回 null。
   */
  fun supportsPairing(features: Long?): Boolean? =
    features?.let { it and HK_PAIRING_AND_ENCRYPT != 0L }

  private fun parseHex(value: String): Long? {
    val text = value.removePrefix("0x").removePrefix("0X")
    if (text.isEmpty()) return null
    return text.toLongOrNull(16)
  }
}
