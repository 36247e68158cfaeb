/*
 * Runs named tasks on one shared cached pool of daemon threads, so they never keep the process
 * alive, and logs any Throwable a task throws instead of letting it escape the worker.
 */
package io.github.lantevik.carptocar.util

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * 统一的后台任务池：共享的守护线程池，[run] 给每个任务命名并兜住异常（单个失败不影响整池）。
 */
object Bg {
    private val counter = AtomicInteger(0)

    val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "app-bg-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    /**
     * 在后台池里跑一个任务：线程命名为 `app-bg-<name>`，异常被捕获并打日志而非静默崩。线程重命名
     * 是尽力而为（pool 复用线程时上一任务的名字会残留）。
     */
    fun run(name: String, block: () -> Unit) {
        pool.execute {
            // The rename happens on every execution because the cached pool reuses idle threads.
            Thread.currentThread().name = "app-bg-$name"
            try {
                block()
            } catch (t: Throwable) {
                Log.w("Bg", "bg task '$name' failed", t)
            }
        }
    }
}
