package sender.jobs

import android.content.Context
import app.birthday.BirthdayScheduler
import kotlin.jvm.internal.Ref

class CronRunJob(
    private val context: Context,
    private val itemsRef: Ref.ObjectRef<List<app.birthday.ContactInfo>>,
    private val sizeRef: Ref.IntRef,
    private val limitRef: Ref.IntRef
) {
    /**
     * Each ref's element is read once here; later changes to the refs don't affect this send.
     */
    suspend fun run() = BirthdayScheduler.run(
        context = context,
        items = itemsRef.element,
        maxLen = 256,
        delayMin = sizeRef.element,
        delayMax = limitRef.element,
        logPrefix = "CRON",
        tracker = CronSentTracker(context)
    )
}
