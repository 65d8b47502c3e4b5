package com.belvovex.sender.scheduler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import runtime.RuntimeHelpers
import sender.jobs.BootReceiverJob

/** Sets the scheduled run's alarm again after a reboot. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        RuntimeHelpers.launch(
            RuntimeHelpers.createScope(Dispatchers.IO),
            BootReceiverJob(this, context, goAsync())::run
        )
    }

    fun scheduleCronOnBoot(context: Context) {
        val prefs = context.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
        if (prefs.getBoolean("cron_enabled", false)) AlarmScheduler.schedule(context)
    }
}
