/*
 * Loads recipients from each of the three sources that MainActivity offers (an API URL, a Google
 * Sheets link and a picked CSV file) and tests the CSV parser on its own. load runs
 * CsvLoadCoroutine on Dispatchers.IO and returns either RowsResult or ErrorResult, and error
 * unwraps the latter to its message. The CsvServer serves the same two rows to both URL sources
 * and records request paths, so the sheet test can check the URL that was built. The last test
 * feeds the two templates the app writes back into the parser.
 */
package com.belvovex.sender

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import app.birthday.ContactInfo
import app.core.CsvSource
import app.ui.CsvLoadCoroutine
import app.ui.SaveTemplateJob
import app.ui.TemplateWriteCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import result.ErrorResult
import result.RowsResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SourcesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Phone 0811 in the served CSV becomes 62811, and the message keeps its {nama} placeholder.
     */
    private val rows = listOf(ContactInfo("Andi", "62811", "Halo {nama}"), ContactInfo("Budi", "628122", "Hai"))
    private val server = CsvServer("nama,hp,text\nAndi,0811,Halo {nama}\nBudi,628122,Hai\n")

    @Before
    fun setUp() {
        resetSender()
        storeLicence(app, closedUrl())
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Loads the chosen source as SendBirthdaysJob does. */
    private fun load(activity: MainActivity): Any = runBlocking {
        // The cast lets the coroutine object be passed to withContext as its suspend block.
        withContext(Dispatchers.IO, CsvLoadCoroutine(activity, null) as suspend CoroutineScope.() -> Any)
    }

    private fun error(activity: MainActivity) = (load(activity) as ErrorResult).message

    private fun file(name: String, text: String) = Uri.fromFile(File(createTempDir(), name).apply { writeText(text) })

    @Test
    fun choosingAndPickingAFileIsShownSavedAndRestored() {
        val activity = start()
        val b = activity.binding
        b.rgSumber.check(R.id.rbFile)
        // Choosing the file source shows only the file box.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), listOf(b.etApiUrl, b.boxSheet, b.boxFile).map { it.visibility })
        b.btnPilihFile.performClick()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("text/csv", "text/comma-separated-values", "text/plain"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val uri = file("ultah.csv", "nama;nomor;pesan\nAndi;0811;Halo {nama}\n")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals("ultah.csv", b.tvNamaFile.text.toString())

        // A new activity restores the source, the file name and the URI, so loading still reads
        // the file.
        val restarted = start()
        assertEquals(R.id.rbFile, restarted.binding.rgSumber.checkedRadioButtonId)
        assertEquals(View.GONE, restarted.binding.etApiUrl.visibility)
        assertEquals("ultah.csv", restarted.binding.tvNamaFile.text.toString())
        // The semicolon file with a nomor column parses the same way as the comma one.
        assertEquals(listOf(ContactInfo("Andi", "62811", "Halo {nama}")), (load(restarted) as RowsResult).rows)
    }

    @Test
    fun loadsFromTheApiUrl() {
        val activity = start()
        // The spaces around the URL are trimmed before the request.
        activity.binding.etApiUrl.setText("  ${server.url()} ")
        assertEquals(rows, (load(activity) as RowsResult).rows)
    }

    @Test
    fun loadsFromASheetGvizUrlWithItsTab() {
        val activity = start()
        activity.binding.rgSumber.check(R.id.rbSheet)
        activity.binding.etSheetUrl.setText(server.url("spreadsheets/d/abc/gviz/tq?gid=0"))
        activity.binding.etSheetTab.setText("Data Mei")
        assertEquals(rows, (load(activity) as RowsResult).rows)
        activity.binding.etSheetUrl.setText(server.url("gviz/tq?tqx=out:csv&gid=1"))
        activity.binding.etSheetTab.setText(" ")
        load(activity)
        // In the first link, the gid is replaced by the named tab (the space encoded as +) and
        // tqx=out:csv is added; a blank tab leaves the second link as it was sent.
        assertEquals(listOf("/spreadsheets/d/abc/gviz/tq?tqx=out:csv&sheet=Data+Mei", "/gviz/tq?tqx=out:csv&gid=1"), server.requests)
    }

    @Test
    fun eachSourceTellsWhatWentWrong() {
        val activity = start()
        val b = activity.binding
        assertEquals("URL API kosong", error(activity))
        b.etApiUrl.setText(server.url("missing"))
        assertEquals("HTTP 404", error(activity))
        b.etApiUrl.setText(closedUrl())
        // A connection error passes on the exception's message, which contains "refused".
        assertTrue(error(activity).contains("refused"))
        b.etApiUrl.setText(server.url("moved"))
        // Loading through the moved path still yields the two rows.
        assertEquals(rows, (load(activity) as RowsResult).rows)

        b.rgSumber.check(R.id.rbSheet)
        assertEquals("URL Spreadsheet kosong", error(activity))
        b.etSheetUrl.setText("https://example.invalid/sheet")
        // A link that is not a recognised sheet URL is rejected before any request.
        assertEquals("URL Spreadsheet tidak dikenali", error(activity))

        b.rgSumber.check(R.id.rbFile)
        assertEquals("Belum memilih file CSV", error(activity))
        activity.selectedFileUri = file("kosong.csv", "nama;nomor;pesan\nAndi;;Halo\n")
        // A row with an empty phone is skipped, and with no rows left the load fails.
        assertEquals("Tidak ada baris data valid di CSV", error(activity))
        activity.selectedFileUri = Uri.fromFile(File(createTempDir(), "hilang.csv"))
        assertTrue(error(activity).startsWith("Gagal baca file: "))
    }

    @Test
    fun parserRules() {
        // The BOM is stripped, header names match without regard to case, the separator is ;, and
        // the unknown kota column is ignored.
        val text = "\uFEFFNama;NOMOR;kota;Pesan\r\n" +
            "\"Andi; Jr\";+62 811-1;X;\"Kata \"\"halo\"\"\r\nbaris dua\"\r\n" +
            "Tanpa;;X;pesan\r\n\r\n" +
            "Citra;0812;X;ok"
        // Quoted fields keep ; and line breaks, doubled quotes become one, +62 811-1 loses its
        // non-digits, 0812 becomes 62812, and both the phoneless row and the blank line are
        // dropped.
        assertEquals(
            listOf(ContactInfo("Andi; Jr", "628111", "Kata \"halo\"\r\nbaris dua"), ContactInfo("Citra", "62812", "ok")),
            CsvSource.parseCsv(text)
        )
        // A header without the phone and message columns yields no rows.
        assertEquals(emptyList<ContactInfo>(), CsvSource.parseCsv("nama,email\nAndi,a@b.c\n"))
    }

    @Test
    fun bothTemplatesTheAppWritesParse() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val semicolon = file("a.csv", "")
        val comma = file("b.csv", "")
        runBlocking {
            // Both writers target the temp files, and the results are told apart by their sample
            // phones.
            SaveTemplateJob(settings, semicolon).run()
            (TemplateWriteCoroutine(settings, comma, null) as suspend CoroutineScope.() -> Any).invoke(this)
        }
        assertEquals(listOf("6281200000001", "6281200000002"), CsvSource.parseCsv(File(semicolon.path!!).readText()).map { it.phone })
        val parsed = CsvSource.parseCsv(File(comma.path!!).readText())
        assertEquals(listOf("6280000000001", "6280000000002"), parsed.map { it.phone })
        // The first message of the comma template keeps its {nama} placeholder.
        assertEquals("Selamat Ulang Tahun {nama}, semoga panjang umur dan sehat selalu!", parsed[0].message)
    }
}
