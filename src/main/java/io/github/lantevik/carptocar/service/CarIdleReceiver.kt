package io.github.lantevik.carptocar.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.github.lantevik.carptocar.bt.CarIdleGuard

/** 接 [CarIdleGuard] 排的 30 秒闲置闹钟。 */
class CarIdleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == CarIdleGuard.ACTION_IDLE_TIMEOUT) CarIdleGuard.onTimeout(context)
    }
}
