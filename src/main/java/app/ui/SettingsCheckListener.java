/*
 * Reacts to two switches on the settings screen, chosen by mode. Mode 0 shows a warning toast when
 * it is turned on. Any other mode requests the notification permission when it is turned on.
 */
package app.ui;

import android.Manifest;
import android.os.Build;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.belvovex.sender.SettingsActivity;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsCheckListener(SettingsActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            case 0:
                if (isChecked) {
                    Toast.makeText(activity, "Mode High Risk: resiko banned WA ditanggung pengguna", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            default:
                // The runtime POST_NOTIFICATIONS permission exists only from Android 13
                // (TIRAMISU), so older devices skip the request. Unchecking the switch does
                // nothing in either mode.
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    return;
                }
                return;
        }
    }
}
