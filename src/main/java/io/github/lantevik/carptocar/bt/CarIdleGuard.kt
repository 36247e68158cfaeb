/*
 * Idle shutdown: schedule() arms one wake-up alarm that broadcasts ACTION_IDLE_TIMEOUT to
 * CarIdleReceiver, and cancel() removes that alarm again. onTimeout() reads the car Bluetooth
 * link, streaming and UI-visibility states and asks CarIdlePolicy for a verdict. Only CLOSE leads
 * to shutdown, which first cancels the alarm, then ends the session, stops the service and clears
 * notifications. schedule and cancel find the same alarm only because pendingIntent builds an
 * identical intent each time.
 */
package io.github.lantevik.carptocar.bt

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import io.github.lantevik.carptocar.SessionController
import io.github.lantevik.carptocar.service.CarIdleReceiver
import io.github.lantevik.carptocar.service.CarPlayService
import io.github.lantevik.carptocar.util.DebugFileLog

/**
 * 闲置自动关停：排一个 30 秒闹钟，到期后按 [CarIdlePolicy] 的判决决定是否收尾。
 *
 *  - [shutdown] 结束会话、停服务、撤掉通知。
 *  - [shutdown]`(killProcess=true)` 再延时 600ms 由主线程 Handler 执行
 *    Process.killProcess(pid)。
 */
object CarIdleGuard {
    /**
     * This action is part of the PendingIntent's identity, so schedule and cancel must both use it
     * to refer to the same alarm.
     */
    const val ACTION_IDLE_TIMEOUT = "io.github.lantevik.carptocar.action.CAR_IDLE_TIMEOUT"

    /**
     * This request code is kept fixed so that repeated schedule calls replace the one pending
     * alarm through FLAG_UPDATE_CURRENT instead of adding another.
     */
    private const val REQUEST_CODE = 0x1005

    /** 杀进程前的延时 */
    private const val KILL_DELAY_MILLIS = 600L

    /**
     * Calling this again moves the deadline forward. It returns silently if the AlarmManager or
     * the PendingIntent is unavailable.
     */
    fun schedule(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(context, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE) ?: return
        // For example, an elapsedRealtime of 100000 gives a trigger time of 130000. This clock
        // keeps counting through sleep, which matches ELAPSED_REALTIME_WAKEUP.
        val triggerAt = SystemClock.elapsedRealtime() + CarIdlePolicy.IDLE_TIMEOUT_MILLIS
        // 非精确闹钟，Doze 下也允许触发
        runCatching {
            // runCatching makes schedule never throw; if the call fails, no alarm is armed.
            alarm.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
        }
    }

    fun cancel(context: Context) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // FLAG_NO_CREATE 取不到 pi 就说明没有待取消的闹钟
        val pi = pendingIntent(context, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
        // The PendingIntent is cancelled too, so a later FLAG_NO_CREATE lookup returns null until
        // schedule runs again.
        runCatching { alarm.cancel(pi) }
        runCatching { pi.cancel() }
    }

    /**
     * 30 秒闹钟到期：尚未回连才真正收尾。
     *
     * @param context 接收器上下文
     */
    fun onTimeout(context: Context) {
        // The policy checks its inputs in priority order. For example, Bluetooth not reconnected
        // but still streaming gives STREAMING, which only logs. STILL_CONNECTED and UI_VISIBLE do
        // nothing, and nothing here schedules a new alarm.
        when (CarIdlePolicy.onIdleTimeout(
            CarApproachPrefs.aclConnected(context),
            SessionController.isStreaming(),
            AppUiPresence.isVisible,
        )) {
            CarIdlePolicy.Verdict.CLOSE -> shutdown(
                context,
                reason = "车机已远离（蓝牙断开 30 秒未回连）",
                killProcess = true,
                suppressAutoStart = false,
            )
            CarIdlePolicy.Verdict.STREAMING ->
                DebugFileLog.append(
                    context,
                    "IDLE: 车机蓝牙已断开 30 秒，但画面仍在推送——暂不退出进程",
                )
            else -> Unit
        }
    }

    /**
     * 收尾：结束会话、停掉服务、撤掉通知。
     *
     * @param context 上下文
     * @param reason 收尾原因（写进日志）
     * @param killProcess true 时延时杀进程；false 仅停服务
     * @param suppressAutoStart 为 true 且车机蓝牙仍连着时，抑制自动启动
     */
    fun shutdown(context: Context, reason: String, killProcess: Boolean, suppressAutoStart: Boolean) {
        // The pending alarm is cancelled first, so a shutdown started elsewhere is not followed by
        // a second onTimeout.
        cancel(context)
        DebugFileLog.append(context, "IDLE: $reason——结束会话、停止保活服务" + if (killProcess) "，随后退出进程（静默检测保留）" else "")
        // Suppression is set only while the car's Bluetooth link still reports connected. The
        // timeout path passes false, so it never sets suppression.
        if (suppressAutoStart && CarApproachPrefs.aclConnected(context)) {
            CarApproachPrefs.setSuppressed(context, true)
        }
        // A failed disconnect is logged by exception class only, and the remaining teardown still
        // runs.
        runCatching { SessionController.disconnect(context) }.exceptionOrNull()?.let { e ->
            DebugFileLog.append(context, "IDLE: 断开过程异常（${e.javaClass.simpleName}），继续收尾")
        }
        runCatching { context.stopService(Intent(context, CarPlayService::class.java)) }
        // 撤掉 id=1、id=2 两条通知
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(CarPlayService.NOTIFICATION_ID)
            nm.cancel(CarApproachReceiver.BLOCKED_NOTIFICATION_ID)
        }
        // When killProcess is false, the process stays alive after the service stops.
        if (!killProcess) return
        // The kill is posted to the main looper rather than run inline, so shutdown returns to its
        // caller first. The kill runs on the main thread whatever thread called shutdown.
        Handler(Looper.getMainLooper()).postDelayed(
            { Process.killProcess(Process.myPid()) },
            KILL_DELAY_MILLIS,
        )
    }

    /**
     * This returns null when FLAG_NO_CREATE is passed and no matching PendingIntent exists.
     */
    private fun pendingIntent(context: Context, flags: Int): PendingIntent? {
        val intent = Intent(context, CarIdleReceiver::class.java).setAction(ACTION_IDLE_TIMEOUT)
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }
}
