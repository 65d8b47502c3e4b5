package app.ui;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import runtime.RuntimeHelpers;

import android.net.Uri;

import com.belvovex.sender.SettingsActivity;

/**
 * Activity-result callback. Mode 0 handles a picker result, and other modes receive a document Uri
 * to read as a template.
 */
public final class SettingsCallback implements ActivityResultCallback {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsCallback(SettingsActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0:
                ActivityResult pickerResult = (ActivityResult) obj;
                int i = SettingsActivity.defaultValue;
                RuntimeHelpers.checkNotNullParameter(activity, "this$0");
                activity.refreshStatus();
                return;
            default:
                Uri uri = (Uri) obj;
                int i2 = SettingsActivity.defaultValue;
                RuntimeHelpers.checkNotNullParameter(activity, "this$0");
                // A null Uri means the picker was cancelled, so nothing is read.
                if (uri != null) {
                    RuntimeHelpers.launch(activity.scope, new SaveTemplateJob(activity, uri)::run);
                    return;
                }
                return;
        }
    }
}
