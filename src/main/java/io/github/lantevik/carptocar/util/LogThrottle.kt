package io.github.lantevik.carptocar.util

/**
 * 按 key 的限流器：同一 key 两次放行之间至少间隔 [minIntervalMillis]。
 *
 * 注意"放行"即更新该 key 的时间戳；被节流的调用返回 false，由调用方静默丢弃。
 */
class LogThrottle(
    private val minIntervalMillis: Long,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Keys are never evicted except by reset.
    private val lastAt = HashMap<String, Long>()

    /** 该 key 是否放行：距上次放行间隔 < 窗口则返回 false（不更新时间戳）。 */
    fun allow(key: String): Boolean =
        synchronized(lastAt) {
            // The default clock is monotonic, so wall-clock changes do not reopen the window.
            val now = clock()
            val last = lastAt[key]
            if (last != null && now - last < minIntervalMillis) {
                false
            } else {
                lastAt[key] = now
                true
            }
        }

    /** 清空所有 key 的记录。 */
    fun reset() {
        synchronized(lastAt) { lastAt.clear() }
    }
}
