/*
 * Loads recipient rows on the IO dispatcher and logs the outcome to MainActivity. It can replace
 * every row's message with manual text, then reads the recipient cap and delay range from
 * preferences. Everything is handed to BirthdayScheduler.run tagged MANUAL. The send button is
 * re-enabled as soon as loading ends, whatever the result.
 */
package app.ui

import android.content.Context
import app.birthday.BirthdayScheduler
import com.belvovex.sender.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import result.ErrorResult
import result.RowsResult

class SendBirthdaysJob(private val activity: MainActivity) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO, CsvLoadCoroutine(activity, null) as suspend CoroutineScope.() -> Any)
        val binding = activity.binding
        // This runs before the branch, so the button is usable again after a load error or the
        // empty-manual-text early return.
        binding.btnKirim.isEnabled = true
        when (result) {
            is ErrorResult -> {
                activity.appendLog("Gagal: ${result.message}")
            }
            is RowsResult -> {
                activity.appendLog("Data diterima: ${result.rows.size} penerima")

                var rows = result.rows
                val manualMode = binding.cbManual.isChecked
                if (manualMode) {
                    val manualText = binding.etManualText.text.toString().trim()
                    if (manualText.isEmpty()) {
                        activity.appendLog("Gagal: Pesan manual dicentang tapi isinya kosong")
                        return
                    }
                    // copy changes only message on each row, and buildList is pre-sized to the row
                    // count.
                    rows = buildList(rows.size) {
                        rows.mapTo(this) { it.copy(message = manualText) }
                    }
                    activity.appendLog("Mode manual: isi pesan diambil dari inputan")
                }

                val prefs = activity.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)
                val noLimit = prefs.getBoolean("no_limit", false)

                // The cap is 256 recipients unless no_limit is set, in which case 0 is passed
                // instead.
                val maxRecipients = if (!noLimit) {
                    256
                } else {
                    activity.appendLog("Mode High Risk aktif: tanpa batas penerima")
                    0
                }

                var delayMin = prefs.getInt("delay_min_sec", 3)
                var delayMax = prefs.getInt("delay_max_sec", 50)
                // Clamping keeps both values at least 1 and max never below min. For example,
                // stored 10 and 5 give 10..10, and stored 0 and -3 give 1..1.
                if (delayMin < 1) {
                    delayMin = 1
                }
                if (delayMax < 1) {
                    delayMax = 1
                }
                if (delayMax < delayMin) {
                    delayMax = delayMin
                }

                BirthdayScheduler.run(activity, rows, maxRecipients, delayMin, delayMax, "MANUAL", null)
            }
        }
    }
}
