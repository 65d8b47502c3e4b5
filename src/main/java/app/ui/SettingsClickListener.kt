/*
 * Handles settings-screen clicks in one listener class, choosing the action by the integer code
 * passed at construction. Codes open system permission screens, a time picker, the template save
 * launcher or a device release confirmation. One code saves all settings to the belvovex_sender
 * preferences and then schedules or cancels the recurring alarm. Several branches call
 * refreshStatus afterwards so the screen reflects the new state.
 */
package app.ui

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.belvovex.sender.R
import com.belvovex.sender.SettingsActivity
import com.belvovex.sender.scheduler.AlarmScheduler
import com.belvovex.sender.scheduler.CronReceiver

class SettingsClickListener(val settingsActivity: SettingsActivity, val what: Int) :
    View.OnClickListener {
    /**
     * Codes 0 to 7 each have their own branch; any other value falls to the exact-alarm branch at
     * the end.
     */
    override fun onClick(v: View?) {
        when (what) {
            0 -> settingsActivity.finish()
            1 -> settingsActivity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            7 -> {
                // The per-package request screen is tried first. If starting it throws, the
                // general battery optimization list is opened instead.
                try {
                    val intent =
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                            data = Uri.parse("package:${settingsActivity.packageName}")
                        }
                    settingsActivity.startActivity(intent)
                } catch (ignored: Exception) {
                    settingsActivity.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    )
                }
                // This runs right after the start call, before the user comes back from the system
                // screen.
                settingsActivity.refreshStatus()
            }
            6 -> {
                val overlayIntent =
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${settingsActivity.packageName}")
                    )
                // Launching through overlayLauncher lets the activity receive a result when the
                // user returns from the overlay permission screen.
                settingsActivity.overlayLauncher.launch(overlayIntent)
            }
            5 -> {
                // Pilih jam harian (pakai waktu tersimpan sebagai default)
                val prefs =
                    settingsActivity.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
                val defHour = prefs.getInt("cron_hour", 8)
                val defMinute = prefs.getInt("cron_minute", 0)
                // Without a saved time the picker starts at 8:00, and the true argument selects
                // the 24-hour view.
                TimePickerDialog(
                    settingsActivity,
                    TimePickListener(settingsActivity),
                    defHour,
                    defMinute,
                    true,
                )
                    .show()
            }
            // The string is the suggested file name handed to the save launcher.
            4 -> settingsActivity.templateSaveLauncher.launch("template_ultahsender.csv")
            3 -> {
                // Ambil input dari UI
                val manualMode =
                    settingsActivity
                        .getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
                        .getBoolean("manual_mode", false)
                // Like manual_mode above, manual_text comes from preferences rather than the
                // screen, and the edit below writes it back as is.
                val manualText =
                    settingsActivity
                        .getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
                        .getString("manual_text", "") ?: ""
                // no_limit is true only when rbTanpaBatas is the checked radio button.
                val noLimit = settingsActivity.binding.modeRadioGroup.checkedRadioButtonId == R.id.rbTanpaBatas
                // Blank or non-numeric input gives the defaults 3 and 50, and values above 9999
                // are cut to 9999 (for example, "12000" saves 9999). Negative numbers are kept as
                // typed; SendBirthdaysJob later raises them to at least 1.
                val delayMin =
                    settingsActivity.binding.delayMinInput.text.toString().trim().toIntOrNull()
                        ?.coerceAtMost(9999) ?: 3
                val delayMax =
                    settingsActivity.binding.delayMaxInput.text.toString().trim().toIntOrNull()
                        ?.coerceAtMost(9999) ?: 50
                // apply writes asynchronously, and each of the two separate edits commits only its
                // own keys.
                settingsActivity
                    .getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("manual_mode", manualMode)
                    .putString("manual_text", manualText)
                    .putBoolean("no_limit", noLimit)
                    .putInt("delay_min_sec", delayMin)
                    .putInt("delay_max_sec", delayMax)
                    .apply()
                Toast.makeText(settingsActivity, "Setelan disimpan", Toast.LENGTH_SHORT).show()
                // Simpan & jadwalkan cron otomatis
                val timePair = settingsActivity.binding.timeText.tag as? Pair<*, *> ?: (8 to 0)
                val hour = (timePair.first as Number).toInt()
                val minute = (timePair.second as Number).toInt()
                // Interval hours default to 6 on bad input and are capped at 24, so "30" saves 24.
                val intervalHours =
                    settingsActivity.binding.intervalInput.text.toString().trim().toIntOrNull()
                        ?.coerceAtMost(24) ?: 6
                val cronEnabled = settingsActivity.binding.cronCheck.isChecked
                // Daily mode is saved only when rbCronHarian is checked; any other choice saves
                // false.
                val dailyMode =
                    settingsActivity.binding.cronModeRadioGroup.checkedRadioButtonId ==
                            R.id.rbCronHarian
                settingsActivity
                    .getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("cron_enabled", cronEnabled)
                    .putBoolean("cron_daily_mode", dailyMode)
                    .putInt("cron_hour", hour)
                    .putInt("cron_minute", minute)
                    .putInt("cron_interval_hours", intervalHours)
                    .putString(
                        "cron_api_url",
                        settingsActivity.binding.apiUrlInput.text.toString().trim(),
                    )
                    .apply()
                // The two permission checks only warn with toasts, and scheduling still goes ahead
                // without them.
                if (cronEnabled) {
                    if (!AlarmScheduler.canScheduleExactAlarms(settingsActivity)) {
                        Toast.makeText(
                            settingsActivity,
                            "Izin alarm presisi belum diberikan - jadwal bisa telat",
                            Toast.LENGTH_LONG,
                        )
                            .show()
                    }
                    if (!Settings.canDrawOverlays(settingsActivity)) {
                        Toast.makeText(
                            settingsActivity,
                            "Aktifkan 'Tampil di atas aplikasi lain' agar WA terbuka otomatis",
                            Toast.LENGTH_LONG,
                        )
                            .show()
                    }
                    AlarmScheduler.schedule(settingsActivity)
                    Toast.makeText(settingsActivity, "Jadwal otomatis AKTIF", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Cancelling rebuilds a PendingIntent for the same receiver, action and
                    // request code 1001. AlarmManager.cancel removes only alarms whose
                    // PendingIntent matches these, so they must stay in step with whatever
                    // scheduled the alarm.
                    val am =
                        settingsActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val intent =
                        Intent(settingsActivity, CronReceiver::class.java).apply {
                            action = CronReceiver.ACTION_RUN_CRON
                        }
                    val pi =
                        PendingIntent.getBroadcast(
                            settingsActivity,
                            1001,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                    am.cancel(pi)
                    Log.i("AlarmScheduler", "Cron dibatalkan")
                    Toast.makeText(settingsActivity, "Jadwal otomatis NONAKTIF", Toast.LENGTH_SHORT)
                        .show()
                }
                // Status is refreshed after either path so the screen shows the new schedule
                // state.
                settingsActivity.refreshStatus()
            }
            2 -> {
                // Lepas perangkat → izinkan reuse di HP lain
                val builder = AlertDialog.Builder(settingsActivity)
                builder.setTitle("Lepas Perangkat Ini?")
                builder.setMessage(
                    "Lisensi akan dilepas dari perangkat ini.\n\n" +
                            "Anda tetap bisa mengaktivasi ulang di HP baru dengan Key + Email yang sama.\n" +
                            "Lanjutkan?"
                )
                builder.setPositiveButton("Lepas", ResetDialogListener(settingsActivity))
                builder.setNegativeButton("Batal", null)
                builder.show()
            }
            else -> {
                // Below Android 12 no screen is opened and only the status refresh runs. If the
                // exact-alarm settings screen cannot be started, a toast says so.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        settingsActivity.startActivity(
                            Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                        )
                    } catch (ignored: Exception) {
                        Toast.makeText(
                            settingsActivity,
                            "Setelan alarm tidak tersedia",
                            Toast.LENGTH_SHORT,
                        )
                            .show()
                    }
                }
                settingsActivity.refreshStatus()
            }
        }
    }
}
