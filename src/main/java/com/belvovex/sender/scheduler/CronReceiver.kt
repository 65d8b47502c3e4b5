/*
 * Handles the alarm broadcast. onReceive starts CronReceiverJob on IO, and runCronJob loads
 * cron_api_url through CsvSource. It then drops rows whose phone is already in today's cron_sent
 * set, raises the delays to at least 1 second, and passes the rest to CronRunJob.
 */
package com.belvovex.sender.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.core.CsvSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import result.ErrorResult
import result.RowsResult
import sender.jobs.CronReceiverJob
import sender.jobs.CronRunJob
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The scheduled run: the alarm's broadcast sends today's not-yet-sent rows of cron_api_url. */
class CronReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RUN_CRON) return
        val job = CronReceiverJob(this, context, goAsync())
        CoroutineScope(Dispatchers.IO).launch { job.run() }
    }

    suspend fun runCronJob(context: Context) {
        val prefs = context.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
        val result = CsvSource.loadApi(prefs.getString("cron_api_url", "") ?: "")
        // loadApi returns only RowsResult or ErrorResult, so the cast below holds. A failed load
        // only logs a warning here.
        if (result !is RowsResult) {
            Log.w("CronReceiver", "Data cron tidak dimuat: ${(result as ErrorResult).message}")
            return
        }
        // Locale.US keeps the date digits ASCII, so the key matches however the device's locale
        // writes numbers.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val sentToday = prefs.getStringSet("cron_sent_$today", emptySet()) ?: emptySet()
        // Phones were already normalised by parseCsv, so a leading 0 has become 62 and matches the
        // form stored in the set.
        val items = result.rows.filter { it.phone !in sentToday }
        if (items.isEmpty()) return
        // The delays are raised as SendBirthdaysJob raises them.
        val delayMin = prefs.getInt("delay_min_sec", 3).coerceAtLeast(1)
        // Example: min 0 and max 0 become 1 and 1; min 5 and max 2 become 5 and 5. This keeps max
        // at least min for the random range.
        val delayMax = prefs.getInt("delay_max_sec", 50).coerceAtLeast(1).coerceAtLeast(delayMin)
        CronRunJob(context, items, delayMin, delayMax).run()
    }

    companion object {
        const val ACTION_RUN_CRON = "com.belvovex.sender.action.RUN_CRON"
    }
}
