/*
 * Holds a nullable service reference that only this object can set, and logs one notice through
 * the optional sink the first time ensure runs.
 */
package io.github.lantevik.carptocar.input

import android.content.Context

/**
 * 仅剩的诊断出口：触摸注入链路已停用。ensure() 只在首次调用时打一行
 * "链路已停用"，让触屏/旋钮无反应时有据可查。
 */
object CarInputClient {

    @Volatile
    var service: ICarInput? = null
        private set

    @Volatile
    private var announced = false

    @Volatile
    var logSink: ((String) -> Unit)? = null

    /** 当前仅在首次调用时记一行说明后即返回。 */
    fun ensure(context: Context) {
        if (announced) return
        // The flag is set before logging, so if no sink is attached on the first call the notice
        // is lost and never repeated.
        announced = true
        logSink?.invoke("INPUT: 触摸注入已停用（Shizuku 已移除）——车机触控走 CarLife 通道")
    }

    /** 链路停用后为空操作，常数返回 0。 */
    fun reapStaleUserServices(): Int = 0
}
