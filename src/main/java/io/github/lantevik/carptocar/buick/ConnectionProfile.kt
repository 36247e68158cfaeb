/*
 * Lists the user-selectable connection profiles. Each one carries a stored id, a display label and
 * summary, and flags that set the B233 path, who initiates the connection and the frame-rate
 * fallback. byId maps a stored id back to a profile and yields AUTO for null or unknown ids.
 */
package io.github.lantevik.carptocar.buick

enum class ConnectionProfile(
  val id: String,
  val label: String,
  val summary: String,
  val allowsB233: Boolean,
  val forcesB233: Boolean,
  val b233PhoneInitiates: Boolean,
  val carMaxFpsFallback: Int?,
  /** When forced and no target is selected, B233 applies to any peer. */
  val forceWhenNoTarget: Boolean,
) {
  AUTO(
    "auto",
    "自动识别",
    "识别到别克 B233 才走专用流程，其它车机保持原样（默认）",
    allowsB233 = true,
    forcesB233 = false,
    b233PhoneInitiates = false,
    carMaxFpsFallback = null,
    forceWhenNoTarget = false,
  ),
  STANDARD(
    "standard",
    "通用（标准）",
    "只用通用 CarPlay 流程；连不上或想排除别克兼容改动时选它",
    allowsB233 = false,
    forcesB233 = false,
    b233PhoneInitiates = false,
    carMaxFpsFallback = null,
    forceWhenNoTarget = false,
  ),
  BUICK_B233(
    "buick_b233",
    "别克 E5（车机发起）",
    "强制 B233：只等车机接入，保留蓝牙免提，0x4300 用 75 字节双 group",
    allowsB233 = true,
    forcesB233 = true,
    b233PhoneInitiates = false,
    carMaxFpsFallback = null,
    forceWhenNoTarget = false,
  ),
  BUICK_B233_ACTIVE(
    "buick_b233_active",
    "别克 E5（手机拨号）",
    "强制 B233 且由手机主动拨号：车机不主动连入时用，两次尝试至少间隔 15 秒",
    allowsB233 = true,
    forcesB233 = true,
    b233PhoneInitiates = true,
    carMaxFpsFallback = null,
    forceWhenNoTarget = false,
  ),
  /**
   * This is the only profile with a frame-rate fallback and with forceWhenNoTarget. For that
   * reason, DisplayTuning suggests scaling for this profile alone.
   */
  BUICK_BIGSCREEN(
    "buick_bigscreen",
    "别克 大连屏（车机发起）",
    "强制 B233：只等车机接入，帧率跟随车机上限（未上报时按 30 兜底），实车待验证",
    allowsB233 = true,
    forcesB233 = true,
    b233PhoneInitiates = false,
    carMaxFpsFallback = DisplayTuning.FALLBACK_CAR_MAX_FPS,
    forceWhenNoTarget = true,
  );

  companion object {
    fun byId(id: String?): ConnectionProfile = values().firstOrNull { it.id == id } ?: AUTO
  }
}
