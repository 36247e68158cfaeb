package io.github.lantevik.carptocar

import android.widget.SeekBar
import android.widget.TextView
import io.github.lantevik.carptocar.input.TouchRouter
import io.github.lantevik.carptocar.launcher.settings.DisplayPrefs

class ThrottleSeekListener internal constructor(
  private val throttleValue: TextView,
  private val activity: MainActivity,
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
    if (!fromUser) return
    // Each step is 8 ms, so progress 5 gives 40 ms.
    val ms = progress * 8
    throttleValue.text = MainActivity.throttleText(ms)
    // Saved and applied on every drag step, so touch routing changes immediately.
    DisplayPrefs.setMoveThrottleMs(activity, ms) // 持久化
    TouchRouter.moveThrottleMs = ms.toLong() // 生效
  }

  override fun onStartTrackingTouch(s: SeekBar?) {}

  override fun onStopTrackingTouch(s: SeekBar?) {
    // Reads back the stored value rather than the seek position.
    activity.snack("触摸节流 ${MainActivity.throttleText(DisplayPrefs.moveThrottleMs(activity))}")
  }
}
