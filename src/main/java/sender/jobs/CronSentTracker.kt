package sender.jobs

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

/**
 * Track which entries have been sent cron messages per day
 * Stored in SharedPreferences with key: "cron_sent_YYYY-MM-DD" -> Set of sent entries
 */
class CronSentTracker(private val context: Context) {

    fun markCronSent(sentContacts: List<String>, total: Int, sentCount: Int, failCount: Int) {
        // An empty list returns before prefs are touched, so a run that sent nothing leaves other
        // days' keys in place.
        if (sentContacts.isEmpty()) return
        val prefs = context.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val key = "cron_sent_$today"

        // Drop entries of any other day
        val allKeys = prefs.all.keys
        val oldKeys = mutableListOf<String>()
        for (k in allKeys) {
            if (k.startsWith("cron_sent_") && k != key) oldKeys.add(k)
        }
        for (oldKey in oldKeys) {
            prefs.edit().remove(oldKey).apply()
        }

        // Add new sent contacts to today's set
        val existing = HashSet(prefs.getStringSet(key, emptySet()) ?: emptySet())
        existing.addAll(sentContacts)
        prefs.edit().putStringSet(key, existing).apply()

    }
}
