/*
 * Runs the send loop end to end under Robolectric. Rows come from a local CsvServer, each row
 * opens a WhatsApp chat through an ACTION_VIEW intent, and the connected accessibility service
 * clicks the send button in the shown chat. setUp calls resetSender, stores a licence that points
 * at a closed URL so the startup check fails offline, and saves the CSV URL with a 2-second delay.
 * Tests read progress from the activity's log adapter and from ActivityHolder, whose running,
 * current, job, total and tracker fields are shared by the scheduler and the service. A test that
 * leaves a job running must cancel it, as capsTheRowsAndRunsOneAtATime does.
 */
package com.belvovex.sender

import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import app.birthday.ActivityHolder
import app.birthday.BirthdayScheduler
import app.birthday.ContactInfo
import com.belvovex.sender.accessibility.WAAccessibilityService
import app.ui.SessionLogTask
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sender.jobs.CronSentTracker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The phones 0811 and 628122 are expected to come out as 62811 and 628122, and {nama} is
     * replaced with the row's name.
     */
    private val csv = CsvServer("nama,hp,text\nAndi,0811,Halo {nama}\nBudi,628122,Hai {nama}!\n")

    @Before
    fun setUp() {
        resetSender()
        storeLicence(app, closedUrl())
        prefs(app).edit().putInt("source_type", 0).putString("api_url", csv.url())
            .putInt("delay_min_sec", 2).putInt("delay_max_sec", 2).commit()
    }

    /** Starts the screen and lets its licence check end (offline: a warning in the log). */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity ->
        waitFor { activity.adapter.items.isNotEmpty() }
    }

    /**
     * substring(10) drops a fixed 10-character prefix from the text of each log entry.
     */
    private fun log(activity: MainActivity) = activity.adapter.items.map { it.toString().substring(10) }

    /** The chat that the sender opened last, as "phone|text". */
    private fun openedChat(): String {
        // nextStartedActivity removes the intent it returns, so each call checks a chat opened
        // since the previous call.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.whatsapp", intent.`package`)
        val uri = intent.data!!
        assertEquals("api.whatsapp.com", uri.host)
        return uri.getQueryParameter("phone") + "|" + uri.getQueryParameter("text")
    }

    private fun clickSend(activity: MainActivity) {
        activity.binding.btnKirim.performClick()
        // The button is enabled again once the rows are loaded; the sender then starts on the main looper.
        waitFor { activity.binding.btnKirim.isEnabled }
        // idle runs the queued main-looper tasks, so the first chat is open before the test looks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sendsEachRowThroughWhatsApp() {
        val activity = start()
        val service = connectService()
        clickSend(activity)
        assertTrue(log(activity).containsAll(listOf("Mengambil data...", "Data diterima: 2 penerima")))
        assertEquals("62811|Halo Andi", openedChat())
        // showWhatsAppChat returns the send button node of the fake chat, and the service must
        // have clicked it.
        val button = service.showWhatsAppChat()
        assertTrue(shadowOf(button).performedActions.contains(AccessibilityNodeInfo.ACTION_CLICK))
        // advance counts seconds, as the timeout test passes SEND_TIMEOUT_MS / 1000.
        advance(1)
        assertEquals("[MANUAL] Terkirim: Andi (62811)", log(activity).last())
        // The saved delay (2 s) passes before the next chat opens.
        assertNull(ActivityHolder.current)
        advance(2)
        assertEquals("628122|Hai Budi!", openedChat())
        service.showWhatsAppChat()
        advance(1)
        // Of 2 rows, 2 were sent and 0 failed, so one session is added to session_history and
        // running is cleared.
        assertEquals("Log tersimpan - Total: 2, Terkirim: 2, Gagal: 0", log(activity).last())
        assertEquals("Selesai. Total: 2, Terkirim: 2, Gagal: 0", ShadowToast.getTextOfLatestToast())
        assertEquals(1, JSONArray(prefs(app).getString("session_history", "")).length())
        assertFalse(ActivityHolder.running)
    }

    @Test
    fun manualModeReplacesEveryMessage() {
        val activity = start()
        val service = connectService()
        activity.binding.cbManual.isChecked = true
        // Manual text made only of whitespace counts as empty and stops the run before any chat
        // opens.
        activity.binding.etManualText.setText("  ")
        clickSend(activity)
        assertEquals("Gagal: Pesan manual dicentang tapi isinya kosong", log(activity).last())
        assertFalse(ActivityHolder.running)

        activity.binding.etManualText.setText("Selamat ultah {nama}")
        clickSend(activity)
        assertTrue(log(activity).contains("Mode manual: isi pesan diambil dari inputan"))
        assertEquals("62811|Selamat ultah Andi", openedChat())
        service.showWhatsAppChat()
        // Three seconds covers the one second after the send plus the saved 2-second delay.
        advance(3)
        assertEquals("628122|Selamat ultah Budi", openedChat())
    }

    @Test
    fun stopCancelsTheRunAndMarksAScheduledRunOnce() {
        val activity = start()
        connectService()
        val rows = listOf(ContactInfo("Andi", "62811", "a"), ContactInfo("Budi", "62812", "b"))
        // The tag "CRON" shows up as [CRON] in the log lines, and the tracker books phones under a
        // key for the current day.
        BirthdayScheduler.run(app, rows, 256, 1, 1, "CRON", CronSentTracker(app))
        shadowOf(Looper.getMainLooper()).idle()
        // While a run is active, the send button stops it.
        activity.binding.btnKirim.performClick()
        assertTrue(ShadowToast.showedToast("Dihentikan oleh pengguna"))
        assertEquals("Log tersimpan - Total: 2, Terkirim: 0, Gagal: 0", log(activity).last())
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Stopping books both phones under today's key, yyyy-MM-dd after cron_sent_, even though
        // none was sent.
        assertEquals(setOf("62811", "62812"), prefs(app).getStringSet("cron_sent_$today", null))
        assertNull(ActivityHolder.tracker)
        // The cancelled run neither goes on nor logs its session again.
        advance(60)
        // There is still only one entry, because the stop already logged the session.
        assertEquals(1, JSONArray(prefs(app).getString("session_history", "")).length())
        assertFalse(ActivityHolder.running)
    }

    @Test
    fun withoutTheServiceNothingIsSent() {
        val activity = start()
        // With no service connected, the run is refused before any loading starts.
        activity.binding.btnKirim.performClick()
        assertEquals("Aktifkan dulu Accessibility Service di menu Setelan", ShadowToast.getTextOfLatestToast())
        assertFalse(log(activity).contains("Mengambil data..."))
    }

    @Test
    fun savedDelaysAreRaisedToOneSecondAndToTheMinimum() {
        val activity = start()
        val service = connectService()
        // Each triple is the saved min, the saved max and the expected wait: 0 and 0 are raised to
        // 1 second, and a min of 5 above a max of 2 makes the wait 5 seconds.
        for ((min, max, wait) in listOf(Triple(0, 0, 1L), Triple(5, 2, 5L))) {
            prefs(app).edit().putInt("delay_min_sec", min).putInt("delay_max_sec", max).commit()
            clickSend(activity)
            openedChat()
            service.showWhatsAppChat()
            advance(1)
            // Just before the wait ends, no chat has opened yet.
            advance(wait - 1)
            assertNull(shadowOf(app).nextStartedActivity)
            advance(1)
            assertEquals("628122|Hai Budi!", openedChat())
            service.showWhatsAppChat()
            advance(1)
        }
    }

    @Test
    fun capsTheRowsAndRunsOneAtATime() {
        // There are 300 rows, more than the cap of 256 passed in the first call.
        val rows = (1..300).map { ContactInfo("N$it", "62$it", "m") }
        BirthdayScheduler.run(app, rows, 256, 1, 1, "T", null)
        assertEquals(256, ActivityHolder.total)
        // A second run while one is active is ignored, so total stays at 256.
        BirthdayScheduler.run(app, rows.take(5), 0, 1, 1, "T", null)
        assertEquals(256, ActivityHolder.total)
        ActivityHolder.job!!.cancel()
        ActivityHolder.running = false
        // With running cleared, a cap of 0 lets all 300 rows through.
        BirthdayScheduler.run(app, rows, 0, 1, 1, "T", null)
        assertEquals(300, ActivityHolder.total)
    }

    @Test
    fun unansweredOrMissingWhatsAppFailsAndTheEndIsBookedOnce() {
        val activity = start()
        val rows = listOf(ContactInfo("Andi", "62811", "a"), ContactInfo("Budi", "62812", "b"))
        BirthdayScheduler.run(app, rows, 0, 1, 1, "CRON", CronSentTracker(app))
        // One second past the send timeout, the unanswered first chat counts as failed.
        advance(BirthdayScheduler.SEND_TIMEOUT_MS / 1000 + 1)
        assertEquals("[CRON] Gagal: Andi (62811)", log(activity).last())
        // Without WhatsApp the chat can't open.
        shadowOf(app).checkActivities(true)
        // With checkActivities on, starting the chat intent finds no activity to handle it, so
        // Budi fails within a second.
        advance(1)
        assertEquals("Log tersimpan - Total: 2, Terkirim: 0, Gagal: 2", log(activity).last())
        assertTrue(log(activity).contains("[CRON] Gagal: Budi (62812)"))
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Failed rows are booked for today as well.
        assertEquals(setOf("62811", "62812"), prefs(app).getStringSet("cron_sent_$today", null))
        assertNull(ActivityHolder.tracker)
        assertFalse(ActivityHolder.running)
    }

    @Test
    fun serviceSendsOnlyInWhatsAppWhileARowIsOpen() {
        val service = connectService()
        assertTrue(WAAccessibilityService.enabled)
        val row = ContactInfo("Andi", "62811", "a")
        ActivityHolder.current = row
        // A window from another package gets no click and leaves the open row in place.
        assertTrue(shadowOf(service.showWhatsAppChat("com.other")).performedActions.isEmpty())
        assertEquals(row, ActivityHolder.current)
        ActivityHolder.current = null
        // With no row open, even a WhatsApp window gets no click.
        assertTrue(shadowOf(service.showWhatsAppChat()).performedActions.isEmpty())
    }

    @Test
    fun sessionHistoryKeepsTheLatest20() {
        val activity = start()
        // Twenty stored sessions with totals 1 to 20.
        prefs(app).edit().putString("session_history", JSONArray((1..20).map { JSONObject().put("total", it) }).toString()).commit()
        SessionLogTask(activity, 21, 20, 1).run()
        val history = JSONArray(prefs(app).getString("session_history", ""))
        assertEquals(20, history.length())
        // Adding session 21 drops the oldest one, so the totals now run from 2 to 21.
        assertEquals(listOf(2, 21), listOf(history.getJSONObject(0).getInt("total"), history.getJSONObject(19).getInt("total")))
    }
}
