package io.github.lantevik.carptocar.bt

import java.util.concurrent.atomic.AtomicInteger

/**
 * 记录 UI 是否处于前台（按 resumed 次数计数），以及最近一次主动唤起前台的时刻。
 */
object AppUiPresence {
    private val resumedCount = AtomicInteger(0)

    /** resumedCount > 0 即视为 UI 可见。 */
    val isVisible: Boolean get() = resumedCount.get() > 0

    /** 最近一次 [markBroughtUp] 的时刻（epoch ms）；0 = 还没主动唤起过。 */
    @Volatile var lastBringUpAt: Long = 0L
        private set

    fun markBroughtUp() {
        lastBringUpAt = System.currentTimeMillis()
    }

    fun markResumed() {
        resumedCount.incrementAndGet()
    }

    /** 计数减一，且不低于 0。 */
    fun markPaused() {
        // Clamping means one resume after unmatched pauses still makes the UI visible; without it,
        // -1 plus one resume would stay invisible.
        if (resumedCount.decrementAndGet() < 0) resumedCount.set(0)
    }
}
