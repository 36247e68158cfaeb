/*
 * Keeps the screen awake and lays a near-black full-screen overlay over it after 45 seconds
 * without touches, but only while a projection session is active and the feature is enabled.
 * attach sets up a main-looper handler and the window manager, and adds a 1×1 touch watcher window
 * whose touches go to onUserInteraction, which hides the dim and restarts the countdown.
 * setSessionActive, disableDim and detach switch the countdown and the screen-off timeout on and
 * off. Overlay changes are mostly posted to the handler, while the timeout is saved, overwritten
 * and restored through SysShell inside Bg.run.
 */
package io.github.lantevik.carptocar.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.SysShell

object ScreenDimmer {
    private const val TAG = "ScreenDimmer"
    /**
     * Idle time before the dim appears; each touch restarts it, so a touch 30 s into the wait
     * moves the dim to 75 s.
     */
    private const val IDLE_TIMEOUT_MS = 45_000L
    /**
     * Written as the screen-off timeout while stay-awake is on, and also used to tell that a value
     * read back must not be saved as the original.
     */
    private const val TIMEOUT_MAX = Int.MAX_VALUE

    private var appContext: Context? = null
    private var windowManager: WindowManager? = null
    private var handler: Handler? = null
    private var dimView: View? = null
    private var watchView: View? = null
    @Volatile
    private var dimShown = false
    @Volatile
    var enabled = true  // 常亮/暗幕开关：开=45s 无操作自动暗幕且保持亮屏；关=用系统默认息屏时长
    @Volatile
    private var sessionActive = false  // 仅投屏会话内才自动暗屏/计时；未投屏时常亮/自动暗屏都不生效

    /**
     * A single shared instance, so that removeCallbacks in schedule, disableDim, setSessionActive
     * and detach can cancel the pending dim.
     */
    private val showRunnable = Runnable { showDim() }

    // 投屏会话开始/结束时调用。开始=立即计时（45s无操作后变暗）+保持常亮；结束=取消计时并恢复系统息屏。
    fun setSessionActive(active: Boolean) {
        // A repeated call with the same value is ignored, so a second start does not save the
        // timeout or post a countdown again.
        if (sessionActive == active) return
        sessionActive = active
        // Before attach there is no context; the flag is still stored, and attach starts the
        // countdown later if the session is still active then.
        val ctx = appContext ?: return
        val h = handler
        if (active) {
            if (enabled) {
                enableStayAwake(ctx)
                h?.post { schedule() }
                Log.i("CarPlaySender", "DIMMER: 会话开始——常亮/自动暗幕生效（45s 无操作后变暗）")
            }
        } else {
            // The pending dim is cancelled before the hide is posted, so it cannot reappear after
            // the session ends.
            h?.removeCallbacks(showRunnable)
            h?.post { hideDim() }
            restoreTimeout(ctx)
            Log.i("CarPlaySender", "DIMMER: 会话结束——自动暗幕已停、屏幕超时已恢复")
        }
    }

    fun attach(context: Context) {
        // A repeated attach only reapplies stay-awake and the countdown for an active session; it
        // creates no new handler or watcher.
        if (appContext != null) { if (enabled && sessionActive) { enableStayAwake(context); handler?.post { schedule() } }; return }
        // Without overlay permission no window can be added, but the context and handler are still
        // kept so enterDimNow can create the window manager later.
        if (!Settings.canDrawOverlays(context)) {
            Log.w(TAG, "缺少悬浮窗权限，暗幕/触摸探针不可用（常亮不可用）")
            // 记录 appContext 与 handler，但不创建 WindowManager
            appContext = context.applicationContext
            windowManager = null
            handler = Handler(Looper.getMainLooper())
            return
        }
        appContext = context.applicationContext
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        handler = Handler(Looper.getMainLooper())
        if (enabled && sessionActive) enableStayAwake(context)
        // The watcher is added before the first countdown, and both run on the main looper.
        handler?.post { addWatcher(); if (enabled && sessionActive) schedule() }
        if (!enabled) Log.i("CarPlaySender", "DIMMER: 触摸探针已启动（常亮/暗幕关闭）") else if (sessionActive) Log.i("CarPlaySender", "DIMMER: 已启动（常亮 + 45s 无操作后暗幕，点击恢复）") else Log.i("CarPlaySender", "DIMMER: 触摸探针已启动（未在投屏——常亮/自动暗幕待会话开始后生效）")
    }

    // 关闭常亮/自动暗幕（保留触摸探针）。
    fun disableDim() {
        // The flag is cleared first, so later touches and any showRunnable that is already queued
        // no longer dim or reschedule.
        enabled = false
        val ctx = appContext ?: return
        restoreTimeout(ctx)
        handler?.removeCallbacks(showRunnable)
        handler?.post { hideDim() }
        Log.i("CarPlaySender", "DIMMER: 常亮/暗幕已关闭（触摸探针保留）")
    }

    fun detach() {
        // The handler is cleared at once, so onUserInteraction and enterDimNow return early from
        // now on.
        val h = handler; handler = null; sessionActive = false
        // Clears all pending work, including showRunnable, before the removal is posted, so the
        // removal itself is not cleared.
        h?.removeCallbacksAndMessages(null)
        // 捕获当前状态快照，避免竞态：主线程延后执行时可能读到已变的字段
        val wm = windowManager; val dv = dimView; val wv = watchView
        dimView = null; watchView = null; dimShown = false
        windowManager = null
        h?.post { removeOverlays(dv, wv, wm) }
        val ctx = appContext; appContext = null
        ctx?.let { restoreTimeout(it) }
        Log.i("CarPlaySender", "DIMMER: 已停止（屏幕超时恢复）")
    }

    // 由 handler.post 调用，使用传入的快照引用，不读 dimView/watchView/windowManager 字段
    private fun removeOverlays(dv: View?, wv: View?, wm: WindowManager?) {
        dv?.let { runCatching { wm?.removeView(it) } }
        wv?.let { runCatching { wm?.removeView(it) } }
    }

    /**
     * True only after attach ran with overlay permission or enterDimNow later created the window
     * manager.
     */
    val isAttached get() = handler != null && windowManager != null

    // 立即暗屏（不等 45s），必要时补建 WindowManager/触摸探针并保持常亮。
    fun enterDimNow() {
        val h = handler ?: return
        if (windowManager == null) {
            // attach() 时缺少悬浮窗权限则 windowManager 为 null；权限已授予时在此补建
            val ctx = appContext ?: return
            if (!Settings.canDrawOverlays(ctx)) return
            windowManager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            h.post { addWatcher() }
        }
        appContext?.let { if (enabled) enableStayAwake(it) }
        // force = true skips shouldAutoDim, so this dims even when the feature is disabled or no
        // session is active.
        h.post { showDim(true) }
    }

    // 任意用户操作（触摸）时回调：恢复显示 + 重置 45s 倒计时（enabled 时）
    fun onUserInteraction() {
        if (handler == null) return
        // The dim is hidden directly on the calling thread, not posted.
        if (dimShown) hideDim()
        if (enabled && sessionActive) schedule()
    }

    private fun schedule() {
        if (!sessionActive) return
        // Remove then post, so at most one dim is pending at a time.
        handler?.removeCallbacks(showRunnable)
        handler?.postDelayed(showRunnable, IDLE_TIMEOUT_MS)
    }

    private fun showDim(force: Boolean = false) {
        // The runnable can fire after the state has changed, so the conditions are checked again
        // here.
        if (!force && !shouldAutoDim(enabled, sessionActive, isAttached)) return
        val ctx = appContext ?: run { Log.w(TAG, "showDim: appContext 为空（attach 未执行）"); return }
        val wm = windowManager ?: run { Log.w(TAG, "showDim: windowManager 为空（悬浮窗权限缺失？）"); return }
        // A call while the dim is shown adds no second overlay.
        if (dimShown) return
        val v = View(ctx).apply {
            // Alpha 248 of 255 makes the overlay nearly opaque black.
            setBackgroundColor(Color.argb(248, 0, 0, 0))
            isClickable = true
            setOnClickListener { onUserInteraction() }  // 点击暗幕 → 恢复 + 重新计时
        }
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.OPAQUE
        )
        runCatching {
            wm.addView(v, lp)
            // The fields are set only if addView succeeded, so hideDim never tries to remove a
            // view that was not added.
            dimView = v; dimShown = true
            Log.i("CarPlaySender", "DIMMER: 暗幕已显示")
        }.onFailure { Log.w(TAG, "暗幕添加失败：${it.message}") }
    }

    private fun hideDim() {
        // 以 dimView 是否存在决定是否需要移除
        val v = dimView ?: return
        dimView = null
        dimShown = false
        runCatching { windowManager?.removeView(v) }
    }

    private fun addWatcher() {
        val ctx = appContext ?: return
        val wm = windowManager ?: return
        val v = View(ctx)
        v.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_OUTSIDE) onUserInteraction()
            // Returning false leaves the touch unconsumed, so it still reaches the app below.
            false
        }
        // 1×1 透明置顶探针，挂在屏幕左上角；FLAG_WATCH_OUTSIDE_TOUCH 让窗口外的触摸
        // 以 ACTION_OUTSIDE 送达，从而检测任意位置的用户操作。
        val lp = WindowManager.LayoutParams(
            1, 1,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = 0; y = 0
        }
        runCatching { wm.addView(v, lp); watchView = v }
            .onFailure { Log.w(TAG, "触摸探针添加失败：${it.message}") }
    }

    private fun enableStayAwake(ctx: Context) {
        Bg.run("dimmer-stayawake") {
            // Output that is empty or not a number gives null, and then the timeout is left
            // unchanged.
            val cur = SysShell.exec("settings get system screen_off_timeout").output.trim().toIntOrNull()
            if (cur == null) { Log.w(TAG, "读取屏幕超时失败（Shizuku 未就绪？）"); return@run }
            val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // Only the first reading below MAX is saved. The backup survives repeated calls until
            // restoreTimeout removes it, and a reading already at MAX is never recorded as the
            // original.
            if (cur < TIMEOUT_MAX && !prefs.contains("screen_off_timeout_backup")) {
                prefs.edit().putInt("screen_off_timeout_backup", cur).apply()
            }
            SysShell.exec("settings put system screen_off_timeout $TIMEOUT_MAX")
            Log.i("CarPlaySender", "DIMMER: 屏幕超时设为永不（原值 $cur）")
        }
    }

    private fun restoreTimeout(ctx: Context) {
        Bg.run("dimmer-restore") {
            val prefs = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
            // With no backup there is nothing to restore, for example when enableStayAwake never
            // got a numeric reading.
            if (!prefs.contains("screen_off_timeout_backup")) return@run
            val orig = prefs.getInt("screen_off_timeout_backup", 60_000)
            // The backup is dropped before the value is written, so the next session captures a
            // new one.
            prefs.edit().remove("screen_off_timeout_backup").apply()
            SysShell.exec("settings put system screen_off_timeout $orig")
            Log.i("CarPlaySender", "DIMMER: 屏幕超时恢复为 $orig")
        }
    }

    /**
     * Public pure predicate used by the non-forced path of showDim; all three conditions must
     * hold.
     */
    fun shouldAutoDim(enabled: Boolean, sessionActive: Boolean, attached: Boolean): Boolean =
        enabled && sessionActive && attached
}
