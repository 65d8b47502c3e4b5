package app.ui;

import android.content.DialogInterface;

import com.belvovex.sender.SettingsActivity;

public final class ResetDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ResetDialogListener(SettingsActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = SettingsActivity.defaultValue;
        SettingsActivity activity = this.activity;
        e3.h_2.v(activity, "this$0");
        // The button is disabled on confirm, so repeated dialog confirmations cannot launch a
        // second release job.
        activity.binding.releaseButton.setEnabled(false);
        e3.h_2.a0(activity.scope, new ReleaseDeviceJob(activity, null));
    }
}
