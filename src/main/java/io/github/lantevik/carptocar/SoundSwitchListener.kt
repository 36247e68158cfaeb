package io.github.lantevik.carptocar

import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

class SoundSwitchListener(
    private val activity: MainActivity,
    private val soundSwitch: SwitchCompat,
    private val compatSwitch: SwitchCompat,
    private val soundState: TextView,
    private val compatNote: TextView,
    private val grantNote: TextView
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Every check change goes to MainActivity.handleCheckedChanged with the captured switches and
     * labels; a null buttonView is passed through unchanged.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        MainActivity.handleCheckedChanged(
            activity,
            soundSwitch,
            compatSwitch,
            soundState,
            compatNote,
            grantNote,
            buttonView,
            isChecked
        )
    }
}
