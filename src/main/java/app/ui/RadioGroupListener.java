/*
 * Relays a radio-group change to whichever activity owns the group. Mode 0 casts the activity to
 * MainActivity and refreshes the source fields; any other mode casts it to SettingsActivity and
 * refreshes the settings fields. The checked id is not used.
 */
package app.ui;

import androidx.appcompat.app.AppCompatActivity;

import android.widget.RadioGroup;

import com.belvovex.sender.MainActivity;
import com.belvovex.sender.SettingsActivity;

public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final AppCompatActivity activity;

    public RadioGroupListener(AppCompatActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (mode) {
            case 0:
                ((MainActivity) activity).updateSourceVisibility();
                return;
            default:
                ((SettingsActivity) activity).updateSettingsVisibility();
                return;
        }
    }
}
