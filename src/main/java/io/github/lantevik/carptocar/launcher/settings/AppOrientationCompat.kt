package io.github.lantevik.carptocar.launcher.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.github.lantevik.carptocar.launcher.settings.AppOrientationCompat.WriteResult
import io.github.lantevik.carptocar.util.SysShell
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Per-app forced landscape through two Android app-compatibility ChangeIds,
 * written with `am compat` from a shell. The user's choice is persisted per
 * package so it can be re-applied with [applyAll] and cleared with [resetAll].
 */
object AppOrientationCompat {

    const val CHANGE_UNDEFINED_TO_NOSENSOR = 265451093

    const val CHANGE_ANY_ORIENTATION = 265464455

    /** Below this SDK the ChangeIds are treated as unregistered. */
    const val MIN_SUPPORTED_SDK = 34

    private const val PREFS = "app_orientation"

    /**
     * Outcome of writing a package's "force landscape" toggle. Distinguishing a
     * permanent device rejection ([UNSUPPORTED]) from a transient shell failure
     * ([FAILED]) lets the UI/log say plainly "本机不支持" instead of a vague fail.
     */
    enum class WriteResult { OK, UNSUPPORTED, FAILED }

    /** Runs writes off the caller thread so the shell exec never blocks UI. */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "orientation-compat").apply { isDaemon = true }
    }

    /** Optional diagnostics sink for failed or skipped writes. Off if null. */
    @Volatile
    var diagSink: ((String) -> Unit)? = null

    /**
     * The "force_" prefix is stripped again in enabledPkgs, so the two must change together.
     */
    private fun key(pkg: String) = "force_$pkg"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Persisted "force landscape" flag for [pkg] (default off). */
    fun isEnabled(context: Context, pkg: String): Boolean =
        prefs(context).getBoolean(key(pkg), false)

    /**
     * Runs [setEnabled] off the calling thread, then invokes [onResult] on the
     * main thread with the outcome; an exception counts as [WriteResult.FAILED].
     */
    fun setEnabledAsync(
        context: Context,
        pkg: String,
        enable: Boolean,
        onResult: (WriteResult) -> Unit,
    ) {
        // The application context is captured so a queued write does not hold an Activity.
        val app = context.applicationContext
        executor.execute {
            // Any exception maps to FAILED, so onResult is still called.
            val result = runCatching { setEnabled(app, pkg, enable) }
                .getOrDefault(WriteResult.FAILED)
            // onResult runs on the main thread, so it may touch views.
            Handler(Looper.getMainLooper()).post { onResult(result) }
        }
    }

    /**
     * Writes both ChangeIds with `am compat enable|disable`; the second is only
     * written when the first succeeded.
     *
     * Returns:
     *  - [WriteResult.OK]          — both written and recorded;
     *  - [WriteResult.UNSUPPORTED] — the device permanently rejects the override;
     *    nothing is persisted;
     *  - [WriteResult.FAILED]      — any other failure; the choice is still persisted.
     */
    fun setEnabled(context: Context, pkg: String, enable: Boolean): WriteResult {
        val verb = if (enable) "enable" else "disable"
        val first = SysShell.exec("am compat $verb $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4_000L)
        // When the first write fails, the second is not attempted and reuses its result, so the
        // rejection check below reads the same output twice.
        val second = if (first.ok) {
            SysShell.exec("am compat $verb $CHANGE_ANY_ORIENTATION $pkg", 4_000L)
        } else {
            first
        }
        val supported = first.ok && second.ok
        if (supported) {
            prefs(context).edit().putBoolean(key(pkg), enable).apply()
            return WriteResult.OK
        }
        // A permanent rejection persists nothing; a transient failure still records the choice.
        val unsupported = isPermanentRejection(first.output) || isPermanentRejection(second.output)
        if (!unsupported) {
            prefs(context).edit().putBoolean(key(pkg), enable).apply()
        }
        val failed = if (first.ok) second else first
        diagSink?.invoke(
            "ORIENTATION: compat $verb ${if (unsupported) "本机不支持" else "失败"}" +
                " pkg=$pkg change=${if (first.ok) CHANGE_ANY_ORIENTATION else CHANGE_UNDEFINED_TO_NOSENSOR} exit=${failed.exitCode}" +
                " out=${failed.output.take(160)}" +
                if (unsupported) "（${describeUnsupported()}）" else ""
        )
        return if (unsupported) WriteResult.UNSUPPORTED else WriteResult.FAILED
    }

    /**
     * Whether the two app-compat ChangeIds are registered on this ROM, probed
     * through `dumpsys platform_compat`.
     */
    fun changeIdsRegistered(): Boolean {
        // Null means not yet known; once an answer is cached, dumpsys is not run again.
        cachedRegistered?.let { return it }
        // Cached without probing, so devices below the minimum SDK never run dumpsys here.
        if (Build.VERSION.SDK_INT < MIN_SUPPORTED_SDK) {
            cachedRegistered = false
            return false
        }
        // The trailing ";" stops one id from matching a longer id it is a prefix of, and -F makes
        // the parenthesis literal.
        val undefined = changeIdLine(CHANGE_UNDEFINED_TO_NOSENSOR)
        val anyOrientation = changeIdLine(CHANGE_ANY_ORIENTATION)
        // A registered ChangeId line contains "name=". When both probes come back
        // blank the answer is unknown, so it is not cached and the next call re-probes.
        val registered = "name=" in undefined && "name=" in anyOrientation
        if (undefined.isNotBlank() || anyOrientation.isNotBlank()) {
            cachedRegistered = registered
        }
        return registered
    }

    private fun changeIdLine(changeId: Int): String =
        SysShell.exec("dumpsys platform_compat | grep -F 'ChangeId($changeId;' | head -1", 6_000L).output

    @Volatile
    private var cachedRegistered: Boolean? = null

    /** Short explanation of why a compat write is rejected on this device. */
    private fun describeUnsupported(): String = when {
        Build.VERSION.SDK_INT < MIN_SUPPORTED_SDK ->
            "Android ${Build.VERSION.RELEASE}（SDK ${Build.VERSION.SDK_INT}）低于 14——这两个 ChangeId 自 Android 14 起才进平台"
        // This calls changeIdsRegistered, which may run dumpsys here if no answer is cached yet.
        !changeIdsRegistered() -> "SDK ${Build.VERSION.SDK_INT} 但该 ROM 未注册这两个 ChangeId（疑似 OEM 裁剪）"
        else -> "ChangeId 已注册，但 user build 不允许修改非 debuggable 应用"
    }

    private fun isPermanentRejection(output: String): Boolean =
        classifyCompatFailure(output) == WriteResult.UNSUPPORTED

    /** Runs [applyAll] on the background executor and logs how many packages were applied. */
    fun applyAllAsync(context: Context, log: (String) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            // An exception counts as zero, so nothing is logged.
            val count = runCatching { applyAll(app) }.getOrDefault(0)
            if (count > 0) {
                log("ORIENTATION: 已为 $count 个应用启用强制横屏（会话期间生效）")
            }
        }
    }

    /** Runs [resetAll] on the background executor and logs how many packages were reset. */
    fun resetAllAsync(context: Context, log: (String) -> Unit) {
        val app = context.applicationContext
        executor.execute {
            val count = runCatching { resetAll(app) }.getOrDefault(0)
            if (count > 0) {
                log("ORIENTATION: 已复原 $count 个应用的显示设置")
            }
        }
    }

    /** Waits until the tasks queued on the executor so far have run, or [timeoutMs] passes. */
    fun awaitPending(timeoutMs: Long = 6_000L) {
        val latch = CountDownLatch(1)
        // The single-thread executor runs tasks in queue order, so this task counts down only
        // after every earlier task has finished.
        executor.execute { latch.countDown() }
        try {
            // A timeout returns silently, the same as completion, so callers cannot tell the two
            // apart.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Re-applies both ChangeIds for every package the user has forced landscape.
     * Skips everything when the ChangeIds are not registered and gives up on the
     * first permanent rejection. Returns the number of packages applied.
     */
    fun applyAll(context: Context): Int {
        val pkgs = enabledPkgs(context)
        if (pkgs.isEmpty()) return 0
        // Unregistered ChangeIds would fail for every package, so none is tried.
        if (!changeIdsRegistered()) {
            diagSink?.invoke(
                "ORIENTATION: 本机 ROM 未注册横屏兼容 ChangeId——跳过本次全部覆盖" +
                    "（名单 ${pkgs.size} 个应用；该机型不支持强制横屏）"
            )
            return 0
        }
        var count = 0
        for (pkg in pkgs) {
            val first = SysShell.exec("am compat enable $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4_000L)
            if (!first.ok) {
                // A permanent rejection applies to every package, so the batch stops here.
                if (isPermanentRejection(first.output)) {
                    diagSink?.invoke(
                        "ORIENTATION: 系统限制——user 版本只允许修改可调试(debuggable)应用的兼容设置"
                            + "，跳过本次全部横屏覆盖（名单 ${pkgs.size} 个应用）"
                    )
                    return 0
                }
                continue
            }
            // A package counts only when both ChangeIds were enabled; a failed second write is not
            // retried.
            if (SysShell.exec("am compat enable $CHANGE_ANY_ORIENTATION $pkg", 4_000L).ok) count++
        }
        return count
    }

    /**
     * Disables both ChangeIds for every persisted package and returns how many
     * packages were processed.
     */
    fun resetAll(context: Context): Int {
        val pkgs = enabledPkgs(context)
        // Every persisted package is counted whether or not the shell writes succeed, and the
        // persisted flags are left unchanged.
        var count = 0
        for (pkg in pkgs) {
            SysShell.exec("am compat disable $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4_000L)
            SysShell.exec("am compat disable $CHANGE_ANY_ORIENTATION $pkg", 4_000L)
            count++
        }
        return count
    }

    /** Whether [pkg] currently has a system-side override for either ChangeId. */
    fun isSystemEnabledFor(pkg: String): Boolean = systemEnabled().contains(pkg)

    /** Packages with a `true` override for either ChangeId in `dumpsys platform_compat`. */
    fun systemEnabled(): Set<String> {
        val r = SysShell.exec(
            "dumpsys platform_compat | grep -E 'ChangeId\\($CHANGE_UNDEFINED_TO_NOSENSOR;|ChangeId\\($CHANGE_ANY_ORIENTATION;'",
            6_000L,
        )
        if (r.output.isBlank()) return emptySet()
        // For "packageOverrides={com.a=true, com.b=false}", the pair regex yields only "com.a".
        val memberRegex = Regex("(?:packageOverrides|rawOverrides)=\\{([^}]*)\\}")
        val pair = Regex("([^=,{}\\s]+)=true")
        return r.output.lineSequence()
            .flatMap { line ->
                memberRegex.findAll(line).flatMap { m ->
                    pair.findAll(m.groupValues[1]).map { it.groupValues[1] }
                }
            }.toSet()
    }

    /** Disables both ChangeIds for [pkg] without touching the persisted flag. */
    fun clearSystemOnly(pkg: String): Boolean {
        // Both disables run even if the first fails; the result is true only when both succeeded.
        val a = SysShell.exec("am compat disable $CHANGE_UNDEFINED_TO_NOSENSOR $pkg", 4_000L)
        val b = SysShell.exec("am compat disable $CHANGE_ANY_ORIENTATION $pkg", 4_000L)
        return a.ok && b.ok
    }

    /**
     * Only entries stored as true count, so packages toggled off stay out of the list; for
     * example, "force_com.example.app" yields "com.example.app".
     */
    private fun enabledPkgs(context: Context): List<String> =
        prefs(context).all.filterValues { it == true }.keys.map { it.removePrefix("force_") }

    /** Packages the user has toggled force-landscape ON (persisted, no shell). */
    fun enabledPackages(context: Context): Set<String> = enabledPkgs(context).toSet()

}

/**
 * Classifies the output of a failed `am compat` write: the known permanent
 * rejections are [WriteResult.UNSUPPORTED], anything else is [WriteResult.FAILED].
 */
fun classifyCompatFailure(output: String): WriteResult = when {
    "non-debuggable app and user build" in output ||
        "default enabled/disabled change on a user build" in output ||
        "is not known yet" in output -> WriteResult.UNSUPPORTED
    else -> WriteResult.FAILED
}
