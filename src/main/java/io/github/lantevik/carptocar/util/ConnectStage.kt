/*
 * Gives each connection stage a display label and a millisecond budget. STREAMING's zero budget
 * makes hasBudget false, so it is never flagged.
 */
package io.github.lantevik.carptocar.util

/**
 * 连接诊断的阶段。本身不参与连接决策、只用于打点与超预算预警。
 *
 * 每段**带各自的预算**（毫秒）；只用来报「⚠ 已超预算」这种提示，流程不会因超预算被打断。
 */
enum class ConnectStage(val label: String, val budgetMs: Long) {
    ENDPOINT("等车机连接信息（0x4301）", 5 * 60_000L),
    WIFI("加入车机热点", 60_000L),
    PAIRING("AirPlay 配对", 120_000L),
    SETUP("会话建立（SETUP）", 30_000L),
    FIRST_FRAME("等首帧", 20_000L),
    STREAMING("推流中", 0L);

    /** 推流态不设预算；其余皆有预算。 */
    val hasBudget: Boolean get() = budgetMs > 0L
}
