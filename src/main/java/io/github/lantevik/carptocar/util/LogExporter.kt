/*
 * Writes a plain-text diagnostic log into the shared Downloads collection through MediaStore.
 * export gets the text from buildContent, names the file with a timestamp and the scope tag, and
 * inserts a pending MediaStore row. It then writes the bytes and clears IS_PENDING. Any failure
 * after the insert deletes the row and returns null. buildContent builds the text from a device
 * and version header, then the file log from DebugFileLog or the caller's fallback text, then the
 * latest connection-failure snapshot from SessionTrace.
 */
package io.github.lantevik.carptocar.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 把运行日志打成带时间戳的文本文件，写进手机公共 Download 目录。
 *
 * 用 [MediaStore.Downloads] 写文件，落到公共 Download 目录下的 CarPToCarL 子目录。
 *
 * 写入失败返回 null，由调用方兜底。
 */
object LogExporter {

    /** 导出范围。 */
    enum class Scope(val label: String, val fileNameTag: String) {
        /** 仅本次进程启动之后的日志。 */
        CURRENT_SESSION("仅本次启动", ""),

        /** 文件日志全部内容。 */
        ALL("全部历史日志", "-all"),
    }

    /**
     * bytes is the UTF-8 encoded length, not the character count. displayPath is built from a
     * fixed storage prefix and is never read back from MediaStore.
     */
    data class Result(
        val uri: Uri,
        val fileName: String,
        val displayPath: String,
        val bytes: Long,
        val scope: Scope,
    )

    /**
     * Used both as the MediaStore RELATIVE_PATH and inside Result.displayPath, so changing it
     * moves the file and its shown path together.
     */
    private val RELATIVE_DIR =
        Environment.DIRECTORY_DOWNLOADS + "/CarPToCarL"

    /**
     * 导出运行日志到公共 Download 目录。
     * 返回 null 表示写入失败。
     */
    fun export(
        context: Context,
        fallbackText: String,
        scope: Scope = Scope.CURRENT_SESSION,
    ): Result? {
        val content = buildContent(context, fallbackText, scope)
        // CURRENT_SESSION has an empty tag, giving CarPToCarL-log-yyyyMMdd-HHmmss.txt, while ALL
        // inserts -all just before .txt.
        val fileName = buildString {
            append("CarPToCarL-log-")
            append(SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()))
            append(scope.fileNameTag)
            append(".txt")
        }

        val resolver = context.contentResolver
        // MediaStore.Downloads and VOLUME_EXTERNAL_PRIMARY need API 29 or later.
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val meta = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, "text/plain")
            put(MediaStore.Downloads.RELATIVE_PATH, RELATIVE_DIR)
            // Keeps the entry hidden from other apps until the write finishes and the flag is
            // reset to 0.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // A null insert means no row was created, so there is nothing to delete.
        val uri = resolver.insert(collection, meta) ?: return null
        return try {
            val bytes = content.toByteArray(Charsets.UTF_8)
            // A null stream goes through error() into the catch block, so the pending row is
            // removed.
            resolver.openOutputStream(uri)?.use { it.write(bytes) }
                ?: error("openOutputStream 返回 null")
            // 落盘完成，把文件开放可见。
            val done = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
            Result(
                uri = uri,
                fileName = fileName,
                displayPath = "/storage/emulated/0/$RELATIVE_DIR/$fileName",
                bytes = bytes.size.toLong(),
                scope = scope,
            )
        } catch (e: Exception) {
            // runCatching keeps a failed cleanup from escaping. The caller gets null either way.
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }

    private fun buildContent(context: Context, fallbackText: String, scope: Scope): String =
        buildString {
            appendLine("CarPToCarL 运行日志")
            appendLine("导出时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
            appendLine("应用版本: ${versionName(context)}")
            appendLine("导出范围: ${scope.label}")
            appendLine(
                "设备: ${Build.MANUFACTURER} ${Build.MODEL} | " +
                    "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            )
            appendLine("=".repeat(50))
            // Only CURRENT_SESSION asks DebugFileLog to limit output to the current process.
            val file = DebugFileLog.read(context, currentSessionOnly = scope == Scope.CURRENT_SESSION)
            // A null or blank file log falls back to the caller's in-memory fallbackText.
            if (!file.isNullOrBlank()) {
                if (scope == Scope.CURRENT_SESSION) {
                    appendLine("（仅本次进程启动之后的日志；需要历史请点「导出全部」）")
                } else {
                    appendLine("（全部文件日志；文件最多 2MB，超出时系统只保留最近一段）")
                }
                append(file)
                // Ensures the snapshot section that follows starts on its own line.
                if (!file.endsWith("\n")) appendLine()
            } else {
                appendLine("（文件日志不可用——导出界面缓冲，可能不完整）")
                append(fallbackText)
            }
            // 附上最近一次连接失败的报文快照；没有则写一行说明。
            val snapshot = SessionTrace.latestFailure(context)
            // When no failure snapshot exists, readFile is never called and the explanatory line
            // is written instead.
            val snapshotText = snapshot?.let(SessionTrace::readFile)
            if (!snapshotText.isNullOrBlank()) {
                appendLine()
                appendLine("============ 连接失败报文快照（${snapshot.name}）============")
                appendLine("格式：[时刻] 方向 通道 类型 id 长度 报文体hex；TX=手机→车机，RX=车机→手机")
                appendLine("（仅未建链的轮次才会生成；视频/音频帧不记录）")
                appendLine("================================================================")
                append(snapshotText)
                if (!snapshotText.endsWith("\n")) appendLine()
            } else {
                appendLine()
                appendLine("（本轮没有连接失败报文快照——没发生未建链的会话，或快照已被清理）")
            }
        }

    /**
     * The int-flags getPackageInfo overload is deprecated on newer SDKs.
     */
    @Suppress("DEPRECATION")
    private fun versionName(context: Context): String =
        runCatching {
            // A lookup exception yields "?", and a null versionName yields an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        }.getOrDefault("?")
}
