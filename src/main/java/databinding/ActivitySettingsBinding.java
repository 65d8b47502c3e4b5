/*
 * Finds twelve views of the settings layout by id inside the given root view. The other buttons
 * that SettingsActivity wires by id are not held here.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvovex.sender.R;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Hand-made view binding of R.layout.activity_settings.
 */
public final class ActivitySettingsBinding {
    public final TextView statusText;
    public final RadioGroup modeRadioGroup;
    /**
     * Only this radio button is kept, because SettingsActivity listens for its checked changes
     * directly.
     */
    public final RadioButton rbTanpaBatas;
    public final TextInputEditText delayMinInput;
    public final TextInputEditText delayMaxInput;
    public final CheckBox cronCheck;
    public final RadioGroup cronModeRadioGroup;
    /**
     * timeRow and intervalInput are shown alternately by updateSettingsVisibility.
     */
    public final LinearLayout timeRow;
    public final TextView timeText;
    public final TextInputEditText intervalInput;
    public final TextInputEditText apiUrlInput;
    /**
     * The release button is also wired by id in SettingsActivity's button loop.
     */
    public final Button releaseButton;

    public ActivitySettingsBinding(View rootView) {
        this.statusText = rootView.findViewById(R.id.statusText);
        this.modeRadioGroup = rootView.findViewById(R.id.modeRadioGroup);
        this.rbTanpaBatas = rootView.findViewById(R.id.rbTanpaBatas);
        this.delayMinInput = rootView.findViewById(R.id.delayMinInput);
        this.delayMaxInput = rootView.findViewById(R.id.delayMaxInput);
        this.cronCheck = rootView.findViewById(R.id.cronCheck);
        this.cronModeRadioGroup = rootView.findViewById(R.id.cronModeRadioGroup);
        this.timeRow = rootView.findViewById(R.id.timeRow);
        this.timeText = rootView.findViewById(R.id.timeText);
        this.intervalInput = rootView.findViewById(R.id.intervalInput);
        this.apiUrlInput = rootView.findViewById(R.id.apiUrlInput);
        this.releaseButton = rootView.findViewById(R.id.releaseButton);
    }
}
