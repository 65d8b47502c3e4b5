/*
 * Shows the licence form. On a tap, it runs ActivateLicenseJob as a coroutine on the main thread
 * with the key and email typed at that moment. showMessage shows any text as a long toast.
 */
package com.belvovex.sender;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.mainthread.MainHandlerFactory;
import app.ui.ActivateLicenseJob;
import databinding.ActivityLicenseBinding;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Activation screen: a licence key and an email, sent to the licence server by ActivateLicenseJob.
 */
public final class LicenseActivity extends AppCompatActivity {

    public ActivityLicenseBinding binding;

    /**
     * The immediate dispatcher lets a launch from a click handler start the job at once on the UI
     * thread, with no extra post.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(MainHandlerFactory.mainHandlerWrapper.getImmediate());

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_license, null, false);
        this.binding = new ActivityLicenseBinding(rootView);
        setContentView(rootView);
        // The button stays disabled until the job ends, so a second tap cannot send again.
        binding.activateButton.setOnClickListener(view -> {
            binding.activateButton.setEnabled(false);
            // The key and email are read when the button is tapped, not when the screen is
            // created.
            ActivateLicenseJob job = new ActivateLicenseJob(this, String.valueOf(binding.keyInput.getText()), String.valueOf(binding.emailInput.getText()));
            // The suspend block is written in Java form: the continuation that launch supplies is
            // passed straight into job.run.
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (coroutineScope, continuation) -> job.run(continuation));
        });
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
