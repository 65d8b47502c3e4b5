/*
 * Works out the next run time from the saved preferences and sets one wake-up alarm whose
 * PendingIntent broadcasts to CronReceiver. Each call builds the same PendingIntent, so a new call
 * replaces the earlier alarm instead of adding another.
 */
package com.belvovex.sender.scheduler

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/** Sets the scheduled run's alarm from the saved schedule settings. */
object AlarmScheduler {
    fun canScheduleExactAlarms(context: Context): Boolean {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Before Android 12 (S), exact alarms need no permission, so the result is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
    }

    /**
     * Daily mode fires at the next cron_hour:cron_minute, interval mode cron_interval_hours from
     * now. The PendingIntent is the one SettingsClickListener cancels.
     */
    fun schedule(context: Context) {
        val prefs = context.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
        val triggerAt = if (prefs.getBoolean("cron_daily_mode", true)) {
            val next = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, prefs.getInt("cron_hour", 8))
                set(Calendar.MINUTE, prefs.getInt("cron_minute", 0))
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Example: at 09:00 with cron set to 08:00, today's 08:00 has passed, so the alarm
            // moves to tomorrow at 08:00. A time equal to now also moves to the next day.
            if (next.timeInMillis <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1)
            next.timeInMillis
        } else {
            // The Int hours times the Long INTERVAL_HOUR gives a Long. For example, 6 hours is now
            // plus 21,600,000 ms.
            System.currentTimeMillis() + prefs.getInt("cron_interval_hours", 6) * AlarmManager.INTERVAL_HOUR
        }
        val intent = Intent(context, CronReceiver::class.java).apply {
            action = CronReceiver.ACTION_RUN_CRON
        }
        // Request code 1001 with the same action and component always matches the existing
        // PendingIntent, so the alarm is replaced, not duplicated.
        val pi = PendingIntent.getBroadcast(
            context,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (canScheduleExactAlarms(context)) {
            // The allow-while-idle variants let the alarm fire even in Doze. The inexact one is
            // used when exact alarms are not permitted.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }
}
