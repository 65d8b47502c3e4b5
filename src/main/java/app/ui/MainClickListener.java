/*
 * Handles clicks for three controls of MainActivity, chosen by mode. Mode 0 saves state and opens
 * the settings screen. Mode 1 opens the CSV file picker. Any other mode either starts a send job
 * or stops the one already running. Starting and stopping are coordinated through static fields on
 * ActivityHolder, which hold the running flag, the queue, the job, the callback, the counters and
 * the tracker.
 */
package app.ui;

import kotlin.collections.CollectionsKt;
import kotlinx.coroutines.Job;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.belvovex.sender.MainActivity;
import com.belvovex.sender.SettingsActivity;
import com.belvovex.sender.accessibility.WAAccessibilityService;

import app.birthday.ActivityCallback;
import app.birthday.ActivityHolder;
import sender.jobs.CronSentTracker;

public final class MainClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                activity.saveSettings();
                activity.saveManualMode();
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                return;
            case 1:
                // The picker accepts these three MIME types; the chosen document comes back
                // through the launcher's callback.
                activity.filePickerLauncher.launch(new String[]{"text/csv", "text/comma-separated-values", "text/plain"});
                return;
            default:
                // Sending requires the accessibility service flag; without it only a toast is
                // shown.
                if (!WAAccessibilityService.enabled) {
                    Toast.makeText(activity, "Aktifkan dulu Accessibility Service di menu Setelan", Toast.LENGTH_LONG).show();
                    return;
                }
                if (!ActivityHolder.running) {
                    // Settings and manual mode are saved, and the send button is disabled, before
                    // the job is launched on the activity's scope.
                    activity.saveSettings();
                    activity.saveManualMode();
                    activity.binding.btnKirim.setEnabled(false);
                    activity.appendLog("Mengambil data...");
                    BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> new SendBirthdaysJob(activity).run(continuation));
                    return;
                }
                // The stop path clears the running flag, the current item and the queue before
                // cancelling the job. It then reports the stop and posts a session-log entry with
                // the current total, sent and failed counts.
                if (ActivityHolder.running) {
                    ActivityHolder.running = false;
                    ActivityHolder.current = null;
                    ActivityHolder.queue.clear();
                    Job job = ActivityHolder.job;
                    if (job != null) {
                        job.cancel(null);
                    }
                    if (ActivityHolder.callback != null) {
                        ActivityHolder.callback.showMessage("Dihentikan oleh pengguna");
                    }
                    ActivityCallback callback = ActivityHolder.callback;
                    if (callback != null) {
                        ((MainActivity) callback).runOnUiThread(new SessionLogTask((MainActivity) callback, ActivityHolder.total, ActivityHolder.sent, ActivityHolder.failed));
                    }
                    CronSentTracker tracker = ActivityHolder.tracker;
                    // The tracker is taken and nulled before it is used, so a later stop finds
                    // none and cannot mark again. pendingRows is copied with toList before being
                    // handed over.
                    ActivityHolder.tracker = null;
                    if (tracker != null) {
                        tracker.markCronSent(CollectionsKt.toList(ActivityHolder.pendingRows), ActivityHolder.total, ActivityHolder.sent, ActivityHolder.failed);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
