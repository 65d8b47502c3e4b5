package app.ui;

import android.net.Uri;

import com.belvovex.sender.SettingsActivity;

/**
 * Activity-result callback. Mode 0 handles a picker result, and other modes receive a document Uri
 * to read as a template.
 */
public final class SettingsCallback implements c.c_2 {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsCallback(SettingsActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override
    public final void a(Object obj) {
        SettingsActivity activity = this.activity;
        switch (mode) {
            case 0:
                c.b_2 pickerResult = (c.b_2) obj;
                int i = SettingsActivity.defaultValue;
                e3.h_2.v(activity, "this$0");
                activity.handlePickerResult();
                return;
            default:
                Uri uri = (Uri) obj;
                int i2 = SettingsActivity.defaultValue;
                e3.h_2.v(activity, "this$0");
                // A null Uri means the picker was cancelled, so nothing is read.
                if (uri != null) {
                    e3.h_2.a0(activity.scope, new TemplateReadCoroutine(activity, uri, null));
                    return;
                }
                return;
        }
    }
}
