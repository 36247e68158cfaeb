package io.github.lantevik.carptocar.buick

object B233DialPolicy {
  /**
   * The phone waits 1.5 s after starting so the receiver gets a chance to connect inbound first.
   */
  const val INBOUND_PRIORITY_MS = 1_500L
  /**
   * At most one outbound attempt every 15 s.
   */
  const val MIN_ACTIVE_RETRY_INTERVAL_MS = 15_000L

  /**
   * An outbound dial is allowed only when active, the session is not busy,
   * the receiver has had time to connect inbound first, and both the retry
   * interval and any cooldown have elapsed.
   */
  fun mayDial(
    active: Boolean,
    sessionBusy: Boolean,
    runningForMs: Long,
    sinceLastAttemptMs: Long,
    cooldownRemainingMs: Long,
  ): Boolean =
    active &&
      !sessionBusy &&
      runningForMs >= INBOUND_PRIORITY_MS &&
      sinceLastAttemptMs >= MIN_ACTIVE_RETRY_INTERVAL_MS &&
      cooldownRemainingMs <= 0L
}
