package app.ui;

import androidx.activity.result.ActivityResultCallback;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import android.net.Uri;

import com.belvovex.sender.SettingsActivity;

/**
 * Activity-result callback. Mode 0 handles the overlay settings screen's result, and other modes
 * receive the document Uri that the template is written to.
 */
public final class SettingsCallback implements ActivityResultCallback {
    public final int mode;
    public final SettingsActivity activity;

    public SettingsCallback(SettingsActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (mode) {
            case 0:
                activity.refreshStatus();
                return;
            default:
                Uri uri = (Uri) result;
                // A null Uri means the picker was cancelled, so nothing is written.
                if (uri != null) {
                    BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> new SaveTemplateJob(activity, uri).run(continuation));
                    return;
                }
                return;
        }
    }
}
