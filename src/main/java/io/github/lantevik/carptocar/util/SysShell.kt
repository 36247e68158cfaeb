/*
 * Runs a command through sh -c on the caller's thread, blocking up to the timeout. A separate
 * daemon thread drains the merged output so the process can keep writing while the caller waits.
 * The optional sink is invoked synchronously on the calling thread.
 */
package io.github.lantevik.carptocar.util

import android.os.Looper
import java.util.concurrent.TimeUnit

/** 系统 shell 命令封装：在调用线程同步执行，超时后 destroy 进程；
 *  主线程调用会记录违规计数并通知 violationSink，但仍照常执行。 */
object SysShell {
    /** 主线程调用违规次数 */
    @Volatile var mainThreadViolations = 0
        private set

    /** 主线程调用违规时的回调 */
    @Volatile var violationSink: ((String) -> Unit)? = null

    class Result(val exitCode: Int, val output: String) {
        val ok get() = exitCode == 0
    }

    /** 同步执行 shell 命令并返回输出（stderr 并入 stdout）；超时或异常时 exitCode 为 -1。 */
    fun exec(cmd: String, timeoutMs: Long = 6_000): Result {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Incremented before the sink is called, so the message includes this call in its
            // count.
            mainThreadViolations++
            violationSink?.invoke(
                "SHELL: ⚠ 主线程调用 shell（第 $mainThreadViolations 次）" +
                    "cmd=${cmd.take(60)}（$timeoutMs ms 上限）——应改用 Bg.run / 后台线程",
            )
        }
        var p: Process? = null
        return try {
            p =
                ProcessBuilder("sh", "-c", cmd)
                    .redirectErrorStream(true)
                    .start()
            val buf = StringBuilder()
            // A non-null val copy, because the lambda cannot smart-cast the var p.
            val proc = p
            val reader =
                Thread({
                    runCatching {
                        proc.inputStream
                            .bufferedReader()
                            .forEachLine { buf.append(it).append('\n') }
                    }
                }, "sys-shell-read").apply {
                    isDaemon = true
                    start()
                }
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroy()
                // On timeout, any output already read is discarded and only the timeout message is
                // returned.
                Result(-1, "命令超时（${timeoutMs}ms）")
            } else {
                // Waits at most 200 ms for the reader to finish draining after the process exits,
                // so a slow reader can leave the output incomplete.
                reader.join(200)
                // trim drops the newline appended after the last line.
                Result(p.exitValue(), buf.toString().trim())
            }
        } catch (e: Exception) {
            // p is still null if start itself threw, hence the safe call.
            runCatching { p?.destroy() }
            Result(-1, "命令执行失败：${e.message ?: e.javaClass.simpleName}")
        }
    }
}
