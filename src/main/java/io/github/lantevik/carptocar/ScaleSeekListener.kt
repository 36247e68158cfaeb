package io.github.lantevik.carptocar

import android.widget.SeekBar
import android.widget.TextView
import io.github.lantevik.carptocar.launcher.settings.DisplayPrefs

class ScaleSeekListener internal constructor(
  private val scaleValue: TextView,
  private val scaleSeek: SeekBar,
  private val activity: MainActivity,
  private val scaleNote: TextView,
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(s: SeekBar?, progress: Int, fromUser: Boolean) {
    // Progress set from code is ignored, so only the user's drag changes the label.
    if (!fromUser) return
    scaleValue.text = "${MainActivity.percentOf(progress)}%"
  }

  override fun onStartTrackingTouch(s: SeekBar?) {}

  /**
   * Saving happens once on release, not on every step. The setting applies from the next
   * connection.
   */
  override fun onStopTrackingTouch(s: SeekBar?) {
    val percent = MainActivity.percentOf(scaleSeek.progress)
    DisplayPrefs.setScalePercent(activity, percent)
    activity.snack("分辨率 $percent% 已保存，下次连接起效")
    MainActivity.refreshScaleNote(activity, scaleNote)
  }
}
