/*
 * Appends timestamped lines to one file in the app's files directory and reads them back, either
 * whole or only after the latest session marker. Writes share one lock. Before a write, a file
 * over ROTATE_AT_BYTES is deleted and restarted with a marker line, so a sliced read then begins
 * at the rotation. Failures are swallowed: append drops the line and read returns null.
 */
package io.github.lantevik.carptocar.util

import android.content.Context
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets

/**
 * 诊断日志：追加写到 `files/main_debug.log`，超过约 2MB 时删档重写（并补一行会话标记）。
 */
object DebugFileLog {
    const val SESSION_MARKER = "===== CarPToCarL 进程启动（本次日志起点）====="
    const val LEGACY_SESSION_MARKER = "===== CarDeck 进程启动（本次日志起点）====="
    private const val MAIN_FILE = "main_debug.log"
    private const val ROTATE_AT_BYTES = 2_000_000L

    private val lock = Any()
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside append's lock.
     */
    private val timestamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** 写入本次会话起点标记，[read] 可只取其后的内容。 */
    fun markSessionStart(context: Context) {
        append(context, SESSION_MARKER)
    }

    /**
     * 读日志文件（读不到则 null）。[currentSessionOnly] 为 true 时只取最后一个 marker（新或旧）之后的部分；
     * 为 false 时返回完整文件。
     */
    fun read(context: Context, currentSessionOnly: Boolean): String? =
        runCatching {
            val raw = File(context.filesDir, MAIN_FILE).readText(Charsets.UTF_8)
            if (currentSessionOnly) currentSessionSlice(raw) else raw
        }.getOrNull()

    internal fun currentSessionSlice(text: String): String {
        val candidates = listOf(SESSION_MARKER, LEGACY_SESSION_MARKER)
            .map { it to text.lastIndexOf(it) }
            .filter { it.second >= 0 }
        // Whichever marker appears later wins, and with neither present the whole text is
        // returned. The slice begins right after the marker text.
        val best = candidates.maxByOrNull { it.second } ?: return text
        return text.substring(best.second + best.first.length)
    }

    fun append(context: Context, message: String) {
        try {
            synchronized(lock) {
                val f = File(context.filesDir, MAIN_FILE)
                if (f.length() > ROTATE_AT_BYTES) {
                    f.delete()
                    FileWriter(f, true).use {
                        it.append('[').append(timestamp.format(Date())).append("] ")
                            .append(SESSION_MARKER).append('\n')
                    }
                }
                FileWriter(f, true).use {
                    it.append('[').append(timestamp.format(Date())).append("] ").append(message).append('\n')
                }
            }
        } catch (e: Throwable) {
        }
    }
}
