package io.github.lantevik.carptocar.media

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import io.github.lantevik.carptocar.util.SysShell
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Notification-listener grant and binding management for [MediaListenerService],
 * using shell commands and the system rebind API.
 */
object NotificationAccess {

    private const val REBIND_LOG_INTERVAL_MS = 300_000L
    private const val REBIND_MIN_INTERVAL_MS = 10_000L

    @Volatile
    var granted: Boolean = false
        private set

    /** Set when [MediaListenerService] reports it's bound/connected. */
    @Volatile
    private var serviceConnected = false

    private var lastRebindLogAt = 0L
    private var lastRebindRequestAt = 0L

    private val granting = AtomicBoolean(false)
    private val rebinding = AtomicBoolean(false)

    val isConnected: Boolean get() = serviceConnected

    /** Externally flips the grant flag. */
    internal fun markGranted() {
        granted = true
    }

    fun componentSpec(context: Context): String =
        ComponentName(context, MediaListenerService::class.java).flattenToString()

    /**
     * The setting is a colon-separated list. A null setting counts as not granted, and entries
     * match case-insensitively after trimming.
     */
    internal fun isGrantedIn(enabledListeners: String?, componentSpec: String): Boolean =
        enabledListeners?.split(':')?.any { it.trim().equals(componentSpec, ignoreCase = true) } == true

    /**
     * Idempotent toggle + verify. Returns true when access is granted after the call.
     * Briefly polls after writing, since the grant applies asynchronously and an early read
     * right after `allow_listener` may still report not-granted.
     */
    fun ensureGranted(context: Context, log: (String) -> Unit): Boolean {
        val spec = componentSpec(context)
        if (isGrantedIn(SysShell.exec("settings get secure enabled_notification_listeners", 4_000L).output, spec)) {
            granted = true
            // Already granted: make sure the listener is actually bound.
            rebindIfNotConnected(context, spec, log)
            return true
        }
        // Only one caller writes the grant at a time; others just return the current flag.
        if (!granting.compareAndSet(false, true)) return granted
        try {
            val result = SysShell.exec("cmd notification allow_listener $spec", 4_000L)
            // allow_listener is asynchronous — re-read the setting a few times before
            // concluding it failed.
            var nowGranted = false
            // There are four reads with three 250 ms sleeps, so at least 750 ms pass before giving
            // up. Each read can also take up to its 4 s timeout.
            for (attempt in 0 until 4) {
                if (attempt > 0) Thread.sleep(250)
                if (isGrantedIn(SysShell.exec("settings get secure enabled_notification_listeners", 4_000L).output, spec)) {
                    nowGranted = true
                    break
                }
            }
            // Overwrites any earlier value, so a true flag becomes false if the checks fail.
            granted = nowGranted
            log(
                if (nowGranted) "MEDIA: 通知使用权已授予（音乐卡可显示歌名/播放状态）"
                else "MEDIA: 通知使用权未授予（cmd 结果=" + result.exitCode +
                    "）——音乐卡只显示播放状态、无歌名；可在系统设置「通知使用权」手动开启"
            )
            return nowGranted
        } finally {
            granting.set(false)
        }
    }

    /**
     * If the listener is granted but not live in `dumpsys notification`, forces a fresh bind
     * by toggling `disallow_listener` / `allow_listener`, then polls briefly for the bind.
     * At most one rebind runs at a time; exceptions are swallowed.
     */
    private fun rebindIfNotConnected(context: Context, spec: String, log: (String) -> Unit) {
        if (serviceConnected) return
        if (!rebinding.compareAndSet(false, true)) return
        try {
            // If the listener already shows as live, the flag is updated without toggling the
            // grant.
            if (isLiveIn(SysShell.exec("dumpsys notification --noredact", 6_000L).output, spec)) {
                serviceConnected = true
                return
            }
            log("MEDIA: 通知使用权在列表里但监听器未绑定——触发一次重绑")
            // Revoking then re-allowing, with a 300 ms gap, forces the system to drop and
            // re-create the binding.
            SysShell.exec("cmd notification disallow_listener $spec", 4_000L)
            Thread.sleep(300)
            SysShell.exec("cmd notification allow_listener $spec", 4_000L)
            // This polls six times at 400 ms intervals, about 2.4 s, before logging that the bind
            // did not happen.
            for (i in 0 until 6) {
                Thread.sleep(400)
                val dump = SysShell.exec("dumpsys notification --noredact", 6_000L).output
                if (isLiveIn(dump, spec)) {
                    serviceConnected = true
                    log("MEDIA: 监听器已重新绑定（音乐卡元数据恢复）")
                    return
                }
            }
            log("MEDIA: ⚠ 重绑后监听器仍未连上——音乐卡可能只显示播放状态")
        } catch (_: Exception) {
        } finally {
            rebinding.set(false)
        }
    }

    /** True if `componentSpec` is in the currently-running listener section of `dumpsys notification`. */
    internal fun isLiveIn(dump: String, componentSpec: String): Boolean {
        // The section runs from the live header to the snoozed header. If the snoozed header is
        // absent, the rest of the dump is searched.
        val live = dump.indexOf("Live notification listeners")
        if (live < 0) return false
        return dump.substring(live)
            .substringBefore("Snoozed notification listeners")
            .contains(componentSpec, ignoreCase = true)
    }

    /** Called when the system binds the listener. */
    internal fun markConnected() {
        serviceConnected = true
    }

    /** Called when the listener is disconnected. */
    internal fun markDisconnected() {
        serviceConnected = false
    }

    /**
     * Asks the system to rebind the listener via the public API. Throttled to one request
     * per [REBIND_MIN_INTERVAL_MS]; the log line is emitted at most once per
     * [REBIND_LOG_INTERVAL_MS]. Returns true if a request was made successfully.
     */
    fun requestSystemRebind(context: Context, log: (String) -> Unit): Boolean {
        // A connected listener needs no rebind, so no request is made and the call returns false.
        if (serviceConnected) return false
        val now = SystemClock.elapsedRealtime()
        // The timestamp is stored before the call, so a failed request also starts the 10 s wait.
        // Because it starts at 0, nothing is sent until elapsedRealtime passes 10 s.
        if (now - lastRebindRequestAt < REBIND_MIN_INTERVAL_MS) return false
        lastRebindRequestAt = now
        return runCatching {
            NotificationListenerService.requestRebind(MediaListenerService.componentName(context))
            // Requests can repeat every 10 s, but this line logs at most once per 300_000 ms (5
            // minutes).
            if (now - lastRebindLogAt >= REBIND_LOG_INTERVAL_MS) {
                lastRebindLogAt = now
                log("MEDIA: 通知监听器未被系统绑定——已请求重绑（系统 API，无需 shell；同类提示 5 分钟一行）")
            }
            true
        }.getOrElse { e ->
            log("MEDIA: 请求重绑失败 - " + e.message)
            false
        }
    }

}
