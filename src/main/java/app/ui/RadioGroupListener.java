package app.ui;

import androidx.appcompat.app.AppCompatActivity;
import runtime.RuntimeHelpers;

import android.widget.RadioGroup;

import com.belvovex.sender.MainActivity;
import com.belvovex.sender.SettingsActivity;

/**
 * This class is shared by both screens. Mode 0 casts the activity to MainActivity and any other
 * mode casts it to SettingsActivity, so a mismatched mode fails the cast.
 */
public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final AppCompatActivity activity;

    public RadioGroupListener(AppCompatActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (mode) {
            case 0:
                MainActivity activity2 = (MainActivity) this.activity;
                int i3 = MainActivity.DEFAULT_SOURCE_TYPE;
                RuntimeHelpers.checkNotNullParameter(activity2, "this$0");
                activity2.updateSourceVisibility();
                return;
            default:
                SettingsActivity activity = (SettingsActivity) this.activity;
                int i2 = SettingsActivity.defaultValue;
                RuntimeHelpers.checkNotNullParameter(activity, "this$0");
                activity.updateSettingsVisibility();
                return;
        }
    }
}
