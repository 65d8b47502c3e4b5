/*
 * Runs one BirthdayScheduler pass over the given contacts, tagging logs with CRON and recording
 * sends through CronSentTracker.
 */
package sender.jobs

import android.content.Context
import app.birthday.BirthdayScheduler

class CronRunJob(
    private val context: Context,
    private val items: List<app.birthday.ContactInfo>,
    private val delayMin: Int,
    private val delayMax: Int
) {
    /**
     * A fresh tracker on each run holds no state itself, because the sent contacts are kept in
     * SharedPreferences.
     */
    suspend fun run() = BirthdayScheduler.run(
        context = context,
        items = items,
        maxLen = 256,
        delayMin = delayMin,
        delayMax = delayMax,
        logPrefix = "CRON",
        tracker = CronSentTracker(context)
    )
}
