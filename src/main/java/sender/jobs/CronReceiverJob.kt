package sender.jobs

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.belvovex.sender.scheduler.AlarmScheduler
import com.belvovex.sender.scheduler.CronReceiver

class CronReceiverJob(
    private val receiver: CronReceiver,
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult
) {
    /**
     * Runs the scheduled cron job, logging failures, then re-arms the alarm
     * when cron is enabled and finishes the broadcast.
     */

    suspend fun run() {
        try {
            receiver.runCronJob(context.applicationContext)
        } catch (e: Exception) {
            Log.e("CronReceiver", "runCron failed", e)
        } finally {
            // Schedule the next cron alarm whenever cron is enabled.
            val appCtx = context.applicationContext
            val prefs = appCtx.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
            val enabled = prefs.getBoolean("cron_enabled", false)
            // cron_enabled defaults to false, so the alarm is re-armed only after cron was turned
            // on; a failed run still re-arms it.
            if (enabled) {
                AlarmScheduler.schedule(context.applicationContext)
            }
            // Called last, after re-arming, so the broadcast stays alive until the next alarm has
            // been requested.
            pendingResult.finish()
        }
    }
}
