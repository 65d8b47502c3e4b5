/*
 * Handles the positive click of a reset dialog by launching ReleaseDeviceJob on the settings
 * activity's coroutine scope.
 */
package app.ui;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import android.content.DialogInterface;

import com.belvovex.sender.SettingsActivity;

public final class ResetDialogListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;

    public ResetDialogListener(SettingsActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The release button is disabled before the job starts; the dialog button that was pressed
        // is not checked.
        activity.binding.releaseButton.setEnabled(false);
        BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> new ReleaseDeviceJob(activity).run(continuation));
    }
}
