package sender.jobs

import android.content.Context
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
    suspend fun run() = runMultiSend(
        context = context,
        items = itemsRef.element,
        maxLen = 256,
        size = sizeRef.element,
        limit = limitRef.element,
        logPrefix = "CRON",
        postSendCallback = CronSentTracker(context)::markCronSent
    )
}
