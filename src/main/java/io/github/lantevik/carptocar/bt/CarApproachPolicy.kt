package io.github.lantevik.carptocar.bt

/**
 * "车机 BT ACL 转 CONNECTED" 时是否触发 CarPlay 拉起的纯决策逻辑。
 *
 * 本对象只做决策，零 Android/BT 依赖、零副作用，便于单测。
 */
object CarApproachPolicy {
    /** 分时节流窗口：两次触发最小间隔（ms）。 */
    const val RETRIGGER_INTERVAL_MILLIS: Long = 90_000L

    /** 用户主动停止后的静默窗（ms）。 */
    const val SUPPRESS_AFTER_MANUAL_STOP_MILLIS: Long = 10L * 60_000L

    enum class Decision {
        /** 触发 CarPlay 拉起。 */
        TRIGGER,

        /** 未启用 → 不拉。 */
        DISABLED,

        /** 无有效目标地址 → 不拉。 */
        NO_TARGET,

        /** ACL 事件不是目标 → 不拉。 */
        NOT_TARGET,

        /** CarPlay 会话已在运行 → 不重拉。 */
        SESSION_RUNNING,

        /** 用户刚主动停过 CarPlay，静默窗内 → 不拉。 */
        SUPPRESSED,

        /** 距上次触发不足 [RETRIGGER_INTERVAL_MILLIS] → 分时节流，不重拉。 */
        THROTTLED,
    }

    /**
     * @param eventAddress   触发事件携带的对端 MAC。
     * @param targetAddress  目标 MAC。
     * @param enabled        是否启用。
     * @param sessionRunning 会话是否在运行。
     * @param suppressed     是否处"用户刚主动停过"静默窗。
     * @param lastTriggerAt  上次触发 epoch ms；0 = 从未触发。
     * @param now            当前 epoch ms（注入便于单测）。
     */
    fun onAclConnected(
        eventAddress: String?,
        targetAddress: String?,
        enabled: Boolean,
        sessionRunning: Boolean,
        suppressed: Boolean,
        lastTriggerAt: Long,
        now: Long,
    ): Decision {
        // Checks run in a fixed priority and the first match decides, so a disabled policy reports
        // DISABLED even with no target.
        if (!enabled) return Decision.DISABLED
        if (targetAddress.isNullOrBlank()) return Decision.NO_TARGET
        val event = eventAddress?.takeIf { it.isNotBlank() } ?: return Decision.NOT_TARGET
        if (!event.equals(targetAddress, ignoreCase = true)) return Decision.NOT_TARGET
        if (sessionRunning) return Decision.SESSION_RUNNING
        if (suppressed) return Decision.SUPPRESSED
        // Example: last trigger at 1_000_000 and now at 1_089_999 gives THROTTLED; now at
        // 1_090_000 gives TRIGGER. A zero lastTriggerAt never throttles.
        if (lastTriggerAt > 0L && now - lastTriggerAt < RETRIGGER_INTERVAL_MILLIS) {
            return Decision.THROTTLED
        }
        return Decision.TRIGGER
    }

    /** 用户主动停过 CarPlay 后是否仍在静默窗内。 */
    fun suppressionActive(suppressed: Boolean, suppressedAt: Long, now: Long): Boolean {
        if (!suppressed) return false
        // With no timestamp, suppression stays on for as long as the flag is set.
        if (suppressedAt <= 0L) return true
        // The window is [0, 10 min). A clock that moved backwards (negative difference) ends
        // suppression.
        return (now - suppressedAt).let { it in 0 until SUPPRESS_AFTER_MANUAL_STOP_MILLIS }
    }
}
