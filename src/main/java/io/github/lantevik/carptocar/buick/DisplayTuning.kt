/*
 * Picks the encoder frame rate and the suggested scale for a profile.
 */
package io.github.lantevik.carptocar.buick

/**
 * 显示调优：帧率封顶到车机上报的上限（不低于 24），未上报时用配置的兜底值。
 */
object DisplayTuning {
  const val MIN_TARGET_FPS = 24
  const val FALLBACK_CAR_MAX_FPS = 30
  const val BIGSCREEN_SUGGESTED_SCALE_PERCENT = 90

  fun targetFps(profile: ConnectionProfile, preferredFps: Int, carMaxFps: Int): Int =
    if (carMaxFps > 0) {
      // Raises the car limit to 24 before capping: a preferred 60 gives 24 for a car maximum of 20
      // and 30 for a car maximum of 30.
      preferredFps.coerceAtMost(carMaxFps.coerceAtLeast(MIN_TARGET_FPS))
    } else {
      profile.carMaxFpsFallback ?: preferredFps
    }

  /** 有帧率兜底的配置（大连屏）建议编码缩放 90%。 */
  fun suggestedScalePercent(profile: ConnectionProfile): Int? =
    if (profile.carMaxFpsFallback != null) BIGSCREEN_SUGGESTED_SCALE_PERCENT else null
}
