/*
 * Re-arms the scheduled run after a reboot. onReceive hands the work to BootReceiverJob on an IO
 * coroutine, and scheduleCronOnBoot sets the alarm only while the schedule is switched on.
 */
package com.belvovex.sender.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import sender.jobs.BootReceiverJob

/** Sets the scheduled run's alarm again after a reboot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        // The PendingResult from goAsync goes to the job, so onReceive can return while the work
        // continues on IO.
        val job = BootReceiverJob(this, context, goAsync())
        CoroutineScope(Dispatchers.IO).launch { job.run() }
    }

    fun scheduleCronOnBoot(context: Context) {
        val prefs = context.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
        // When the schedule is off, no alarm is set.
        if (prefs.getBoolean("cron_enabled", false)) AlarmScheduler.schedule(context)
    }
}
