/*
 * Handles Bluetooth ACL connect and disconnect broadcasts for the bound car head unit, keeping all
 * state in CarApproachPrefs so each event sees what the previous one wrote. On disconnect it
 * clears the link flag, resets trigger and suppression state and schedules CarIdleGuard. On
 * connect it records the link, cancels that guard and asks CarApproachPolicy whether to launch
 * MainActivity. After a successful startActivity, a job run through Bg.run waits 3.5 s and checks
 * AppUiPresence.lastBringUpAt. If the app never reached the foreground, it posts a notification
 * the user can tap to open it.
 */
package io.github.lantevik.carptocar.bt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat

import io.github.lantevik.carptocar.EXTRA_CAR_APPROACH
import io.github.lantevik.carptocar.MainActivity
import io.github.lantevik.carptocar.SessionController
import io.github.lantevik.carptocar.util.Bg
import io.github.lantevik.carptocar.util.DebugFileLog

/**
 * 监听蓝牙 ACL 连接/断开。
 * 对**目标车机**的 ACL 连上事件，拉起 MainActivity 由它在前台自动发起连接；
 * 会话已在运行/正在启动或刚手动断开过则跳过。断开时把触发状态复位，下次靠近可再次触发。
 */
class CarApproachReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action falls through and is ignored.
        when (intent.action) {
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> onDisconnected(context, intent)
            BluetoothDevice.ACTION_ACL_CONNECTED -> onConnected(context, intent)
        }
    }

    private fun onDisconnected(context: Context, intent: Intent) {
        // With no bound target, nothing is reset and no idle guard is scheduled.
        val target = TargetDevicePrefs.get(context) ?: return
        val disconnected = addressOf(context, intent) ?: return
        // MAC addresses are compared case-insensitively; a null address, from a missing extra or
        // permission, has already returned above.
        if (!disconnected.equals(target.address, ignoreCase = true)) return
        CarApproachPrefs.setAclConnected(context, false)
        // 车机断开：复位自启触发状态并撤「手动断开」抑制，下次靠近可再次自动拉起。
        // 仅有状态要清时才记日志，避免常态噪音。
        if (CarApproachPrefs.suppressed(context) ||
            CarApproachPrefs.lastTriggerAt(context) > 0L
        ) {
            CarApproachPrefs.setSuppressed(context, false)
            CarApproachPrefs.markTriggered(context, 0L)
            DebugFileLog.append(context, "APPROACH: 车机蓝牙链路断开——已复位，下次靠近可再次自动启动")
        }
        // Scheduled on every target disconnect, even when there was nothing to reset; onConnected
        // cancels it when the car comes back.
        CarIdleGuard.schedule(context)
        DebugFileLog.append(context, "APPROACH: 车机蓝牙链路断开——30 秒内未回连将结束会话并退出进程（静默检测保留，下次靠近仍会拉起）")
    }

    private fun onConnected(context: Context, intent: Intent) {
        val target = TargetDevicePrefs.get(context) ?: return  // 未绑定目标车机 → 不做任何事
        // May be null; it is still passed to the policy as eventAddress, which decides how to
        // treat it.
        val connected = addressOf(context, intent)

        // 目标车机回连：登记连接态并取消空闲检查。
        if (connected != null && connected.equals(target.address, ignoreCase = true)) {
            CarApproachPrefs.setAclConnected(context, true)
            CarIdleGuard.cancel(context)
        }

        // A session that is still starting counts as running, so a second launch is not fired
        // while one is starting up.
        val decision = CarApproachPolicy.onAclConnected(
            eventAddress = connected,
            targetAddress = target.address,
            enabled = CarApproachPrefs.enabled(context),
            sessionRunning = SessionController.isSessionRunning() || SessionController.sessionStarting.get(),
            suppressed = CarApproachPrefs.suppressed(context),
            lastTriggerAt = CarApproachPrefs.lastTriggerAt(context),
            now = System.currentTimeMillis(),
        )
        // Every decision other than TRIGGER returns here, but only these two produce a log line.
        if (decision != CarApproachPolicy.Decision.TRIGGER) {
            // 只记"本可自启却跳过"的两种情况，其余结果不记。
            if (decision == CarApproachPolicy.Decision.SUPPRESSED ||
                decision == CarApproachPolicy.Decision.SESSION_RUNNING
            ) {
                val reason = if (decision == CarApproachPolicy.Decision.SESSION_RUNNING) {
                    "已有会话"
                } else {
                    "刚手动断开过"
                }
                DebugFileLog.append(context, "APPROACH: 车机已靠近，但$reason——跳过本次自动启动")
            }
            return
        }

        // The trigger time is stored before the launch attempt, so it is kept even when
        // startActivity is refused.
        CarApproachPrefs.markTriggered(context)
        val launched = launchApp(context)
        DebugFileLog.append(context, "APPROACH: 检测到目标车机「${target.name}」靠近——" + if (launched) "已拉起 App，交给前台自动发起连接" else "拉起 App 被系统拒绝（需允许本应用「自启动/后台弹界面」）")
    }

    private fun launchApp(context: Context): Boolean {
        // 未授予悬浮窗权限时，系统可能拦下后台拉起 Activity；只记一行，不中止。
        if (!Settings.canDrawOverlays(context)) {
            DebugFileLog.append(context, "APPROACH: 未授予「显示在其他应用上层」——系统可能拒绝后台打开界面（静默，不报错）")
        }

        // Taken before startActivity, so any bring-up the activity records afterwards compares as
        // >= this value.
        val launchedAt = System.currentTimeMillis()
        // NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity on top of its task instead of stacking a new
        // one.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
            putExtra(EXTRA_CAR_APPROACH, true)
        }
        // 记下系统是否拒绝拉起 Activity。
        val outcome = runCatching { context.startActivity(launchIntent) }
        val error = outcome.exceptionOrNull()
        if (error != null) {
            DebugFileLog.append(context, "APPROACH: 后台拉起 App 被系统拒绝（${error.javaClass.simpleName}）——请允许本应用「自启动/后台弹界面」")
        }
        // True whenever startActivity returned without throwing, which does not yet prove the
        // activity is visible.
        val lifted = outcome.isSuccess
        // startActivity 成功不等于 App 真到了前台，3.5s 后再核实一次。
        if (lifted) verifyBroughtUp(context, launchedAt)
        return lifted
    }

    /**
     * 核实 App 是否真被顶到前台：3.5s 后 `lastBringUpAt` 仍早于拉起时刻，
     * 即视为后台启动被拦 → 记日志并发通知，用户点一下即可手动打开。
     */
    private fun verifyBroughtUp(context: Context, launchedAt: Long) {
        Bg.run("approach-verify") {
            Thread.sleep(3_500)
            // With launchedAt = 10,000, a lastBringUpAt of 11,200 ends the check quietly. A value
            // of 9,000, left over from an earlier bring-up, counts as blocked and leads to the
            // notification.
            if (AppUiPresence.lastBringUpAt >= launchedAt) return@run  // 已到前台 → 无事
            DebugFileLog.append(context, "APPROACH: 系统没有让 App 到前台（后台启动被拦）——已发通知提示授权")
            // Any failure while posting the notification is swallowed; the log line above has
            // already been written.
            runCatching { notifyLaunchBlocked(context) }
        }
    }

    private fun notifyLaunchBlocked(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called on every blocked launch; if a channel with this ID already exists, Android keeps
        // it and the user's settings for it.
        nm.createNotificationChannel(
            NotificationChannel(
                BLOCKED_CHANNEL_ID,
                "靠近车机提示",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "系统拦下后台打开界面时的提示"
                setShowBadge(false)
                // Passing a null sound makes the channel's notifications silent.
                setSound(null, null)
            },
        )
        val tapIntent = Intent(context, MainActivity::class.java).apply {
            // Carries no EXTRA_CAR_APPROACH, so opening from the notification is an ordinary
            // launch rather than an approach launch.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
        // required from API 31 on.
        val tap = PendingIntent.getActivity(
            context,
            0,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val text = "系统拒绝了「后台打开界面」，本次没能自动连上。请到 设置 → 应用 → 特殊访问权限 → 显示在其他应用上层，允许本应用；或点这里手动打开。"
        // A fixed ID means a repeated block replaces the earlier notification instead of adding
        // another.
        nm.notify(
            BLOCKED_NOTIFICATION_ID,
            NotificationCompat.Builder(context, BLOCKED_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("车机已靠近，但系统没让 App 到前台")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(tap)
                .addAction(0, "打开界面", tap)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun addressOf(context: Context, intent: Intent): String? {
        // Any exception while reading the device or its address yields null through getOrNull.
        val lookup = runCatching { deviceOf(intent)?.address }
        // 无蓝牙权限时读取设备地址会抛 SecurityException——只记一行提示。
        if (lookup.exceptionOrNull() is SecurityException) {
            DebugFileLog.append(context, "APPROACH: 缺少蓝牙权限，无法识别靠近/离开的车机（请在 App 内授权）")
        }
        return lookup.getOrNull()
    }

    private fun deviceOf(intent: Intent): BluetoothDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }

    companion object {
        const val BLOCKED_NOTIFICATION_ID = 2
        private const val BLOCKED_CHANNEL_ID = "carplay_approach"
    }
}
