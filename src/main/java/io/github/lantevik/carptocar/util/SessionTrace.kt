/*
 * Keeps a rolling in-memory trace of protocol traffic for one connection attempt and writes it to
 * a log file in the app's files directory only when the attempt ends without being marked linked.
 * Nothing is recorded until attach sets the directory; every recording call returns early before
 * that. sessionStart clears the buffer, and then mark, csm and rtsp append formatted lines under
 * one lock. markLinked discards what was gathered and stops the next sessionEnd from writing.
 * Otherwise sessionEnd copies the lines under the lock, builds a header, and writes the file on a
 * daemon thread, keeping only the five newest trace files.
 */
package io.github.lantevik.carptocar.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SessionTrace {
    @Volatile private var appDir: File? = null
    /**
     * Set by markLinked and cleared by the next sessionStart; while it is true, sessionEnd throws
     * the buffer away instead of writing it.
     */
    @Volatile private var linked = false
    /**
     * Running total of the buffered text plus one per line for the joining newline; appendLocked
     * keeps it in step with lines.
     */
    private var chars = 0
    private var sessionSeq = 1
    private var sessionNote = ""
    private var sessionStartedAt = 0L
    private val lines = ArrayDeque<String>()
    private val lock = Any()
    /**
     * Used only inside synchronized(lock), since SimpleDateFormat keeps mutable state.
     */
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val fileStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    val isActive: Boolean get() = appDir != null

    fun attach(context: Context) {
        synchronized(lock) {
            // Only the first attach takes effect; later calls with another context are ignored.
            if (appDir == null) {
                appDir = context.filesDir
                lines.clear()
                chars = 0
            }
        }
    }
    fun sessionStart(note: String) {
        if (!isActive) return
        synchronized(lock) {
            lines.clear(); chars = 0; linked = false
            sessionNote = note; sessionStartedAt = System.currentTimeMillis()
            // The post-increment numbers the first session #1.
            appendLocked("[${stamp.format(Date())}] ========== 会话开始 #${sessionSeq++} · $note ==========")
        }
    }
    fun markLinked() {
        if (!isActive) return
        synchronized(lock) {
            linked = true
            lines.clear(); chars = 0
        }
    }
    fun sessionEnd(reason: String) {
        if (!isActive) return
        val snapshot: List<String>
        val note: String
        synchronized(lock) {
            if (linked) {
                lines.clear(); chars = 0
                return
            }
            // An empty buffer writes nothing, so a second sessionEnd with no new traffic since the
            // last one is a no-op.
            if (lines.isEmpty()) return
            appendLocked("[${stamp.format(Date())}] ========== 会话结束（未建链）· $reason ==========")
            // The copy lets the header, joining and file I/O run outside the lock without blocking
            // recorders.
            snapshot = lines.toList()
            note = sessionNote
            lines.clear(); chars = 0
        }
        val dir = appDir ?: return
        val head = buildString {
            append("# CarPToCarL 连接失败报文快照")
                .append('\n')
            append("# 时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
                .append('\n')
            append("# 触发: $note")
                .append('\n')
            append("# 结束: $reason")
                .append('\n')
            // Integer division truncates, so a 2500 ms attempt shows 2s. The count is of buffered
            // entries, and each rtsp entry spans several text lines.
            append("# 时长: ${(System.currentTimeMillis() - sessionStartedAt) / 1000}s，报文 ${snapshot.size} 行")
                .append('\n')
            append("# 格式: [时刻] 方向 通道 类型 id 长度 报文体hex；TX=手机→车机，RX=车机→手机")
                .append('\n')
            append("# 说明: 视频/音频帧不记录（只影响体积，对「连不上」无诊断价值）")
                .append('\n')
            append('\n')
        }
        val text = head + snapshot.joinToString("\n") + "\n"
        // Any write or cleanup error is swallowed by runCatching.
        Thread({ runCatching { writeSnapshot(dir, text) } }, "session-trace-dump")
            .apply { isDaemon = true }
            .start()
    }
    fun mark(text: String) {
        if (!isActive) return
        synchronized(lock) { appendLocked("[${stamp.format(Date())}] ---- $text") }
    }
    fun csm(dir: Dir, channel: String, messageId: Int, body: ByteArray, note: String = "") {
        if (!isActive) return
        synchronized(lock) { appendLocked(formatCsm(stamp.format(Date()), dir, channel, messageId, body, note)) }
    }
    fun rtsp(dir: Dir, channel: String, text: String) {
        if (!isActive) return
        synchronized(lock) { appendLocked(formatRtsp(stamp.format(Date()), dir, channel, text)) }
    }
    /**
     * Shows at most limit bytes as hex and reports the rest. For example, 600 bytes with limit 512
     * gives 512 bytes of hex plus " …(+88B)". Empty input returns "" so callers can append the
     * result unconditionally.
     */
    fun binary(body: ByteArray, limit: Int = 512): String {
        if (body.isEmpty()) return ""
        val head = body.copyOfRange(0, minOf(limit, body.size)).toHex()
        val more = if (body.size > limit) " …(+${body.size - limit}B)" else ""
        return "\n    <binary ${body.size}B> $head$more"
    }
    fun latestFailure(context: Context): File? {
        // 文件名 yyyyMMdd-HHmmss 字典序=时间序，倒序后第一个即最新
        return failureFiles(context).firstOrNull()
    }
    fun failureFiles(context: Context): List<File> {
        // 只列 filesDir 根目录下的失败快照文件
        return filesUnder(context.filesDir)
    }

    /**
     * The limit is compared with the decoded character count, and the last limitBytes characters
     * are kept behind a truncation marker. A read failure returns null.
     */
    fun readFile(file: File, limitBytes: Int = 2_000_000): String? =
        runCatching {
            file.readText(Charsets.UTF_8).let { t -> if (t.length > limitBytes) "（前部已截断）\n" + t.takeLast(limitBytes) else t }
        }.getOrNull()

    /**
     * Caller must hold lock. Oldest entries are evicted until both caps hold, so a single entry
     * longer than MAX_CHARS ends up evicting itself and leaves the buffer empty.
     */
    private fun appendLocked(text: String) {
        lines.addLast(text)
        chars += text.length + 1
        while (lines.size > MAX_LINES || chars > MAX_CHARS) {
            chars -= (lines.removeFirstOrNull() ?: break).length + 1
        }
    }

    private fun writeSnapshot(dir: File, text: String) {
        File(dir, "$PREFIX${fileStamp.format(Date())}.log").writeText(text)
        // Names sort newest first, so everything after the fifth entry is deleted.
        filesUnder(dir).drop(KEEP_FILES).forEach { it.delete() }
    }

    /**
     * Only files directly under root are listed. listFiles returns null when root is not a
     * readable directory, which becomes an empty list.
     */
    private fun filesUnder(root: File): List<File> =
        root.listFiles { f -> f.isFile && f.name.startsWith(PREFIX) }
            ?.sortedByDescending { it.name }
            ?: emptyList()

    private const val PREFIX = "session_trace_fail_"
    private const val KEEP_FILES = 5
    private const val MAX_LINES = 3000
    private const val MAX_CHARS = 4_000_000

    const val MAX_BODY_BYTES = 4096

    internal fun formatCsm(ts: String, dir: Dir, channel: String, messageId: Int, body: ByteArray, note: String = ""): String {
        // Zero-padded to four hex digits, so 10 becomes 0x000a.
        val id = "0x%04x".format(messageId)
        val suffix = if (note.isEmpty()) "" else " ($note)"
        val payload = if (body.isEmpty()) "len=0" else "len=${body.size} body=${body.toHexBody()}"
        return "[$ts] ${dir.tag} $channel csm id=$id $payload$suffix"
    }

    enum class Dir(val tag: String) { TX("TX"), RX("RX") }

    internal fun formatRtsp(ts: String, dir: Dir, channel: String, text: String): String {
        // head is the trimmed first line. body repeats every line, including the first, with a "
        // | " prefix, and lineSequence also splits on CRLF.
        val head = text.lineSequence().firstOrNull()?.trim().orEmpty()
        val body = text.lineSequence().joinToString("\n") { "    | $it" }
        return "[$ts] ${dir.tag} $channel rtsp len=${text.length} $head\n$body"
    }

    private val HEX = "0123456789abcdef".toCharArray()
    /**
     * Produces lowercase two-digit hex separated by spaces: bytes 0x0A and 0xFF become "0a ff",
     * and the trailing space is cut.
     */
    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 3)
        for (b in this) {
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F]).append(' ')
        }
        if (sb.isNotEmpty()) sb.setLength(sb.length - 1)
        return sb.toString()
    }
    // 超过 MAX_BODY_BYTES 时头/尾各留一半并省略中段
    private fun ByteArray.toHexBody(): String {
        if (size <= MAX_BODY_BYTES) return toHex()
        val keep = MAX_BODY_BYTES / 2
        // mid is the number of omitted bytes: a 5000-byte body keeps the first 2048 and last 2048
        // bytes and reports 904 omitted.
        val mid = size - MAX_BODY_BYTES
        return "${copyOfRange(0, keep).toHex()} …省略${mid}字节… ${copyOfRange(size - keep, size).toHex()}"
    }
}
