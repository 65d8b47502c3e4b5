package listener

import android.widget.CompoundButton
import com.belvovex.sender.MainActivity

/** The manual-text field is enabled with the box, and both are saved together. */
class ManualModeListener(val activity: MainActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        activity.binding.etManualText.isEnabled = isChecked
        activity.saveManualMode()
    }
}
