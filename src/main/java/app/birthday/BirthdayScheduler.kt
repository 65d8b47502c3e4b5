package app.birthday

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.mainthread.MainHandlerFactory
import app.ui.SessionLogTask
import com.belvovex.sender.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import sender.jobs.CronSentTracker
import kotlin.random.Random

/** The one sender: opens each row's WhatsApp chat and waits for the accessibility service to send it. */
object BirthdayScheduler {
    /** How long a chat may stay open before its row counts as failed. */
    const val SEND_TIMEOUT_MS = 30_000L

    /**
     * Sends [items] one by one, at most [maxLen] of them (0 keeps all), waiting a random whole
     * number of seconds in [delayMin]..[delayMax] between messages. Only one run goes at a time.
     */
    fun run(
        context: Context,
        items: List<ContactInfo>,
        maxLen: Int,
        delayMin: Int,
        delayMax: Int,
        logPrefix: String,
        tracker: CronSentTracker?
    ) {
        if (ActivityHolder.running) return
        val rows = if (maxLen > 0) items.take(maxLen) else items
        ActivityHolder.running = true
        ActivityHolder.tracker = tracker
        ActivityHolder.queue.clear()
        ActivityHolder.queue.addAll(rows)
        ActivityHolder.pendingRows.clear()
        rows.mapTo(ActivityHolder.pendingRows) { it.phone }
        ActivityHolder.total = rows.size
        ActivityHolder.sent = 0
        ActivityHolder.failed = 0
        ActivityHolder.job = CoroutineScope(MainHandlerFactory.mainHandlerWrapper!!).launch {
            while (true) {
                val row = ActivityHolder.queue.removeFirstOrNull() ?: break
                ActivityHolder.current = row
                val ok = openChat(context, row) && withTimeoutOrNull(SEND_TIMEOUT_MS) {
                    while (ActivityHolder.current === row) delay(250)
                } != null
                ActivityHolder.current = null
                if (ok) ActivityHolder.sent++ else ActivityHolder.failed++
                ActivityHolder.callback?.appendLog("[$logPrefix] ${if (ok) "Terkirim" else "Gagal"}: ${row.name} (${row.phone})")
                if (ActivityHolder.queue.isNotEmpty()) delay(Random.nextInt(delayMin, delayMax + 1) * 1000L)
            }
            ActivityHolder.running = false
            ActivityHolder.tracker?.markCronSent(ActivityHolder.pendingRows.toList(), ActivityHolder.total, ActivityHolder.sent, ActivityHolder.failed)
            ActivityHolder.tracker = null
            (ActivityHolder.callback as? MainActivity)?.let {
                it.runOnUiThread(SessionLogTask(it, ActivityHolder.total, ActivityHolder.sent, ActivityHolder.failed))
            }
        }
    }

    /** Opens the row's chat in WhatsApp with its message, {nama} filled in; false when WhatsApp is missing. */
    private fun openChat(context: Context, row: ContactInfo): Boolean {
        val text = row.message.replace("{nama}", row.name)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=${row.phone}&text=${Uri.encode(text)}"))
            .setPackage("com.whatsapp")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
}
