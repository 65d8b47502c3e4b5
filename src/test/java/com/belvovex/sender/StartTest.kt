/*
 * Checks how MainActivity starts depending on the stored licence. With none, it hands over to
 * LicenseActivity and finishes. With one, it rebuilds the screen from saved preferences and logs
 * the last session's summary first. When the licence check cannot connect, it logs a warning as
 * the second entry and keeps running.
 */
package com.belvovex.sender

import android.view.View
import org.robolectric.RuntimeEnvironment
import app.ui.LogAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutLicenceGoesToLicenseActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The intent MainActivity launched during setup names the class it opened.
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withLicenceRestoresTheScreen() {
        // The licence points at a port nothing listens on, so validation fails as offline rather
        // than refused.
        storeLicence(app, closedUrl())
        // Source type 1 selects the sheet option, as the assertions below require; commit writes
        // synchronously, before the activity reads.
        prefs(app).edit().putInt("source_type", 1).putString("sheet_url", "https://x/spreadsheets/d/abc/edit")
            .putString("sheet_tab", "Mei").putBoolean("manual_mode", true).putString("manual_text", "Halo {nama}")
            .putString("session_history", """[{"waktu":"2026-01-02 03:04:05","total":3,"terkirim":2,"gagal":1}]""").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val b = activity.binding
        assertEquals(R.id.rbSheet, b.rgSumber.checkedRadioButtonId)
        assertEquals(View.VISIBLE, b.boxSheet.visibility)
        assertEquals(View.GONE, b.etApiUrl.visibility)
        assertEquals("https://x/spreadsheets/d/abc/edit", b.etSheetUrl.text.toString())
        assertEquals("Mei", b.etSheetTab.text.toString())
        assertTrue(b.cbManual.isChecked && b.etManualText.isEnabled)
        assertEquals("Halo {nama}", b.etManualText.text.toString())
        val log = (b.rvLog.adapter as LogAdapter).items
        // The summary comes from the stored history entry; endsWith lets the log add its own
        // prefix.
        assertTrue(log[0].endsWith("Sesi terakhir (2026-01-02 03:04:05): Total 3, Terkirim 2, Gagal 1"))
        // The licence server can't be reached: a warning, and the screen stays.
        waitFor { log.size == 2 }
        assertTrue(log[1].endsWith("Peringatan: tidak bisa validasi lisensi (offline)"))
        assertTrue(!activity.isFinishing)
    }
}
