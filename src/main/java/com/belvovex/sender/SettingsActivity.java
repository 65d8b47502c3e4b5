/*
 * Runs the settings screen. It restores the saved values from the belvovex_sender preferences into
 * the views, then attaches the listeners, then sets which schedule inputs are visible and fills
 * the status text. The result launchers are created as fields because registerForActivityResult
 * must be called before the activity starts. Listeners and callbacks receive this activity and an
 * index, so one class can serve several buttons or results.
 */
package com.belvovex.sender;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.belvovex.sender.accessibility.WAAccessibilityService;
import com.belvovex.sender.scheduler.AlarmScheduler;

import app.mainthread.MainHandlerFactory;
import app.ui.RadioGroupListener;
import app.ui.SettingsCallback;
import app.ui.SettingsCheckListener;
import app.ui.SettingsClickListener;
import app.ui.TimePickListener;
import databinding.ActivitySettingsBinding;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Settings screen: recipient limit, delays, the scheduled run, the CSV template, permissions and
 * device release. The values are saved by SettingsClickListener's save button.
 */
public final class SettingsActivity extends AppCompatActivity {

    public ActivitySettingsBinding binding;

    /**
     * Coroutines launched here run on the main thread and start at once when launched from it.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(MainHandlerFactory.mainHandlerWrapper.getImmediate());

    /**
     * The permission result is ignored; showing the system request is all that is done.
     */
    public final ActivityResultLauncher<String> notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> { });

    /**
     * One SettingsCallback class serves both launchers; the index, 0 here and 1 below, tells them
     * apart.
     */
    public final ActivityResultLauncher<Intent> overlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsCallback(this, 0));

    /**
     * The CreateDocument contract is overridden to force the text/csv MIME type on the
     * create-document intent.
     */
    public final ActivityResultLauncher<String> templateSaveLauncher = registerForActivityResult(new ActivityResultContracts.CreateDocument() {
        @Override
        public Intent createIntent(Context context, String input) {
            return super.createIntent(context, input).setType("text/csv");
        }
    }, new SettingsCallback(this, 1));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = getLayoutInflater().inflate(R.layout.activity_settings, null, false);
        this.binding = new ActivitySettingsBinding(rootView);
        setContentView(rootView);
        // The saved values are filled in before the listeners are set, so restoring fires none.
        SharedPreferences prefs = getSharedPreferences("belvovex_sender", MODE_PRIVATE);
        // The limited mode is the default; no_limit set to true selects rbTanpaBatas instead.
        binding.modeRadioGroup.check(prefs.getBoolean("no_limit", false) ? R.id.rbTanpaBatas : R.id.rbBatas);
        // The delays default to 3 and 50 seconds. CronReceiver raises both to at least 1 before it
        // uses them.
        binding.delayMinInput.setText(String.valueOf(prefs.getInt("delay_min_sec", 3)));
        binding.delayMaxInput.setText(String.valueOf(prefs.getInt("delay_max_sec", 50)));
        binding.cronCheck.setChecked(prefs.getBoolean("cron_enabled", false));
        // Daily mode is the default schedule.
        binding.cronModeRadioGroup.check(prefs.getBoolean("cron_daily_mode", true) ? R.id.rbCronHarian : R.id.rbCronInterval);
        // The time listener is called directly with a null picker to apply the saved hour and
        // minute, 08:00 by default.
        new TimePickListener(this).onTimeSet(null, prefs.getInt("cron_hour", 8), prefs.getInt("cron_minute", 0));
        binding.intervalInput.setText(String.valueOf(prefs.getInt("cron_interval_hours", 6)));
        binding.apiUrlInput.setText(prefs.getString("cron_api_url", ""));
        // The index of each button is its SettingsClickListener action.
        int[] buttons = {R.id.backButton, R.id.accessibilityButton, R.id.releaseButton, R.id.saveButton, R.id.templateButton, R.id.timeButton, R.id.overlayButton, R.id.batteryButton, R.id.exactAlarmButton};
        // The loop index is the action number, for example backButton 0, saveButton 3 and
        // exactAlarmButton 8. Reordering the array changes what each button does.
        for (int i = 0; i < buttons.length; i++) {
            rootView.findViewById(buttons[i]).setOnClickListener(new SettingsClickListener(this, i));
        }
        binding.cronModeRadioGroup.setOnCheckedChangeListener(new RadioGroupListener(this, 1));
        binding.rbTanpaBatas.setOnCheckedChangeListener(new SettingsCheckListener(this, 0));
        binding.cronCheck.setOnCheckedChangeListener(new SettingsCheckListener(this, 1));
        // This runs after cronModeRadioGroup is restored, so the visible row matches the saved
        // mode.
        updateSettingsVisibility();
        refreshStatus();
    }

    /**
     * Daily mode shows the time row and hides the interval input; interval mode the reverse.
     */
    public final void updateSettingsVisibility() {
        // Any checked id other than rbCronHarian counts as interval mode.
        boolean daily = binding.cronModeRadioGroup.getCheckedRadioButtonId() == R.id.rbCronHarian;
        binding.timeRow.setVisibility(daily ? View.VISIBLE : View.GONE);
        binding.intervalInput.setVisibility(daily ? View.GONE : View.VISIBLE);
    }

    /**
     * One status text for what sending and the schedule need.
     */
    public final void refreshStatus() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Each line reads AKTIF or BELUM for the matching system state.
        binding.statusText.setText("Accessibility Service: " + status(WAAccessibilityService.enabled)
                + "\nTampil di atas aplikasi lain: " + status(Settings.canDrawOverlays(this))
                + "\nAbaikan optimasi baterai: " + status(powerManager.isIgnoringBatteryOptimizations(getPackageName()))
                + "\nAlarm presisi: " + status(AlarmScheduler.INSTANCE.canScheduleExactAlarms(this)));
    }

    private static String status(boolean on) {
        return on ? "AKTIF" : "BELUM";
    }
}
