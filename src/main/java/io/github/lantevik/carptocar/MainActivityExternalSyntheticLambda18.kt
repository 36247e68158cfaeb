package io.github.lantevik.carptocar

import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat

class MainActivityExternalSyntheticLambda18(
    public final val activity: MainActivity,
    public final val firstSwitch: SwitchCompat,
    public final val secondSwitch: SwitchCompat,
    public final val firstLabel: TextView,
    public final val secondLabel: TextView,
    public final val thirdLabel: TextView
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Every check change goes to MainActivity.handleCheckedChanged with the captured switches and
     * labels; a null buttonView is passed through unchanged.
     */
    public override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        MainActivity.handleCheckedChanged(
            activity,
            firstSwitch,
            secondSwitch,
            firstLabel,
            secondLabel,
            thirdLabel,
            buttonView,
            isChecked
        )
    }
}
