/*
 * Times one connection attempt as a chain of stages, where every new entry closes the one before
 * it. begin seeds the round, enter and markStreaming append entries, overdue checks the open
 * entry, and summary walks the whole history. All state sits behind one lock and each call reads
 * the clock inside it. sink is called only after the lock is released. Each stage's duration is
 * the gap until the next entry's start, or until now for the last entry.
 */
package io.github.lantevik.carptocar.util

import android.os.SystemClock
import java.util.Locale

/**
 * 连接计时的「阶段+超预算」助手。本身**不改任何连接行为**，只在每段前后生成一行 `STAGE:` 交给 [sink]，
 * 让人看到「卡在哪一段」。
 *
 * 流程：每一轮连接尝试开头调[begin]，每个阶段入口调[enter]（串联切段: 上一段关闭+算用时，到达首帧
 * 调[markStreaming]），当前阶段耗时超预算可由[overdue]报一行，收尾时[summary]
 * 一口气打出每段耗时 → 直接看见谁卡得久。
 *
 * 只报 [ConnectStage.hasBudget] 的段、且不打断流程。时钟注入，便于单测。
 */
class ConnectBudget(
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    private val sink: (String) -> Unit = {},
) {

    private data class Entry(val stage: ConnectStage, val atMillis: Long)

    private val lock = Any()
    private var current: Entry? = null
    private val history = ArrayList<Entry>(8)
    private var startedAt = 0L
    private var reason = ""
    private var active = false

    val isActive: Boolean get() = synchronized(lock) { active }

    /** 开新一轮（清上轮账本）。[note] 仅用于收尾小结。 */
    fun begin(note: String) {
        synchronized(lock) {
            startedAt = clock()
            active = true
            reason = note
            history.clear()
            // 起点：等车机连接信息阶段
            val e = Entry(ConnectStage.ENDPOINT, startedAt)
            history += e
            current = e
        }
        sink("STAGE: 本轮开始（$note）——预算：等端点 5min / 热点 60s / 配对 120s / SETUP 30s / 首帧 20s")
    }

    /**
     * 进入阶段 [stage]：关闭上一阶段（记用时）、开始新阶段。返回**上一阶段用时(ms)**（没有上一段返 0）。
     * 若上一段超过其预算，会随本行一并报出（「**超预算**」）。
     */
    fun enter(stage: ConnectStage): Long {
        val prevDur: Long
        val line: String
        synchronized(lock) {
            val now = clock()
            // If begin was never called, the first enter starts the round itself, so prevDur is 0
            // and no previous stage is reported.
            if (!active) { // 未 begin 就进阶段：补一轮起点
                startedAt = now
                active = true
                reason = "未声明"
                current = null
                history.clear()
            }
            val prev = current
            // Example: WIFI entered at 1_000 and PAIRING at 61_500 gives 60_500 ms. That exceeds
            // WIFI's 60_000 budget, so the overdue mark is appended.
            prevDur = if (prev == null) 0L else now - prev.atMillis
            val next = Entry(stage, now)
            current = next
            history += next
            line = buildString {
                append("STAGE: ").append(stage.label).append("开始")
                if (prev != null) {
                    append("（上段 ").append(prev.stage.label).append(" 用时 ").append(seconds(prevDur))
                    if (prev.stage.hasBudget && prevDur > prev.stage.budgetMs) append("，**超预算**")
                    append("，本轮累计 ").append(seconds(now - startedAt)).append("）")
                }
            }
        }
        sink(line)
        return prevDur
    }

    /** 到达首帧 ⇒ 进入[ConnectStage.STREAMING]（不算超预算）。[extra] 为附加说明，非空时追加在行尾。 */
    fun markStreaming(extra: String = "") {
        val line: String
        synchronized(lock) {
            val now = clock()
            // Without an active round this does nothing and emits no line.
            if (!active) return
            val s = Entry(ConnectStage.STREAMING, now)
            history += s
            current = s
            line = "STAGE: ✓ 首帧已到达，开始推流（本轮累计 " + seconds(now - startedAt) + "）" +
                if (extra.isEmpty()) "" else " $extra"
        }
        sink(line)
    }

    /**
     * 当前阶段是否已超预算（无预算的阶段不算）。返回超预算的描述串，否则 null。
     */
    fun overdue(): String? = synchronized(lock) {
        val c = current
        if (c != null && c.stage.hasBudget) {
            // The time is measured from the current stage's start, not the round's. After
            // STREAMING this returns null because that stage has no budget.
            val dur = clock() - c.atMillis
            if (dur > c.stage.budgetMs) "STAGE: ⚠ ${c.stage.label}已超预算（用时 ${seconds(dur)}，预算 ${seconds(c.stage.budgetMs)}）"
            else null
        } else null
    }

    /** 一次性打出本轮每段耗时摘要，超预算的段标出。 */
    fun summary(): String {
        val dumped: Triple<String, Long, String>
        synchronized(lock) {
            if (!active) return "STAGE: 本轮无计时记录"
            val now = clock()
            val sb = StringBuilder()
            for (i in history.indices) {
                val e = history[i]
                // The last entry is measured up to now, so a summary taken mid-round includes the
                // stage still running.
                val end = if (i + 1 < history.size) history[i + 1].atMillis else now
                val dur = end - e.atMillis
                if (i > 0) sb.append(" → ")
                sb.append(e.stage.label).append(' ').append(seconds(dur))
                if (e.stage.hasBudget && dur > e.stage.budgetMs) sb.append("（超预算）")
            }
            dumped = Triple(sb.toString(), now - startedAt, reason)
        }
        return "STAGE: 本轮小结（${dumped.third}）共 ${seconds(dumped.second)}：${dumped.first}"
    }

    // Under one minute this shows one decimal, e.g. 1_500 becomes "1.5s". From one minute on it
    // shows truncated whole seconds, e.g. 90_999 becomes "90s".
    private fun seconds(ms: Long): String =
        if (ms < 60_000L) "%.1fs".format(Locale.US, ms / 1000.0) else "${ms / 1000}s"
}
