/*
 * Checks SettingsActivity against the stored preferences, the shadow AlarmManager and the shadowed
 * system intents. Values go in through the bound views and are saved by clicking saveButton. ints
 * reads them back, with -1 marking a missing key, and alarms reads whatever is scheduled at that
 * moment. The tests cover opening the screen from MainActivity, the bounds on saved numbers, the
 * daily-time picker, writing the CSV template through a document picker, and the buttons that open
 * system screens. shown() gives the visibility of the daily time row and of the interval input,
 * which switch with the schedule mode.
 */
package com.belvovex.sender

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.View.*
import databinding.ActivitySettingsBinding
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read sees the alarms scheduled at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * -1 is the default, so a key that was never saved reads as -1.
     */
    private fun ints(vararg keys: String) = keys.map { prefs(app).getInt(it, -1) }
    private fun toasts(vararg texts: String) = texts.forEach { assertTrue(it, ShadowToast.showedToast(it)) }
    private fun ActivitySettingsBinding.shown() = listOf(timeRow.visibility, intervalInput.visibility)
    /**
     * The order matches the expected lists in the save tests.
     */
    private val delays = arrayOf("delay_min_sec", "delay_max_sec", "cron_interval_hours")

    @Test
    fun settingButtonOpensTheSavedSettings() {
        storeLicence(app, closedUrl())
        // cron_daily_mode false selects interval mode, so the time row is hidden and the interval
        // is shown.
        prefs(app).edit().putBoolean("no_limit", true).putInt("delay_min_sec", 5).putInt("delay_max_sec", 70)
            .putBoolean("cron_enabled", true).putBoolean("cron_daily_mode", false).putInt("cron_hour", 7)
            .putInt("cron_minute", 5).putInt("cron_interval_hours", 12).putString("cron_api_url", "u").commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity saves the trimmed URL before it opens the settings.
        main.binding.etApiUrl.setText(" a ")
        main.click(R.id.btnSetting)
        assertEquals("a", prefs(app).getString("api_url", null))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        // The started intent is reused, so the settings screen gets whatever MainActivity passed.
        val b = Robolectric.buildActivity(SettingsActivity::class.java, started).setup().get().binding
        assertTrue(b.rbTanpaBatas.isChecked && b.cronCheck.isChecked)
        assertEquals(listOf("5", "70", "Jam kirim: 07:05", "12", "u"),
            listOf(b.delayMinInput, b.delayMaxInput, b.timeText, b.intervalInput, b.apiUrlInput).map { it.text.toString() })
        assertEquals(listOf(GONE, VISIBLE), b.shown())
    }

    @Test
    fun saveStoresAndSetsTheAlarm() {
        val activity = open()
        val b = activity.binding
        b.rbTanpaBatas.isChecked = true
        b.cronCheck.isChecked = true
        b.delayMinInput.setText(" 7 ")
        b.delayMaxInput.setText("20")
        b.apiUrlInput.setText(" u ")
        ShadowSettings.setCanDrawOverlays(true)
        // With both permissions granted, no warning toasts appear and the alarm can be exact.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity.click(R.id.saveButton)
        assertTrue(listOf("no_limit", "cron_enabled", "cron_daily_mode").all { prefs(app).getBoolean(it, false) })
        // Interval hours and time are not typed here, so 6 and 08:00 are what the screen saves
        // without input.
        assertEquals(listOf(7, 20, 6, 8, 0), ints(*delays, "cron_hour", "cron_minute"))
        assertEquals("u", prefs(app).getString("cron_api_url", null))
        toasts("Mode High Risk: resiko banned WA ditanggung pengguna", "Setelan disimpan", "Jadwal otomatis AKTIF")
        // Exactly the three toasts above are shown, with no permission warnings.
        assertEquals(3, ShadowToast.shownToastCount())
        val alarm = alarms.single()
        assertEquals("08:00:00", SimpleDateFormat("HH:mm:ss").format(alarm.triggerAtTime))
        // The next 08:00 is less than a day away, whether it falls today or tomorrow.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..86_400_000)
        // Exact alarms are allowed here, so the window is exact.
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        assertTrue(b.statusText.text.contains("lain: AKTIF\n"))
    }

    @Test
    fun saveBoundsValuesAndCancelsTheAlarm() {
        val activity = open()
        val b = activity.binding
        val save = { min: String, max: String, hours: String ->
            b.delayMinInput.setText(min)
            b.delayMaxInput.setText(max)
            b.intervalInput.setText(hours)
            activity.click(R.id.saveButton)
            ints(*delays)
        }
        b.cronCheck.isChecked = true
        // Turning the schedule on asks for the notification permission.
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Daily mode is the default, so the time row is visible and the interval is hidden.
        assertEquals(listOf(VISIBLE, GONE), b.shown())
        activity.click(R.id.rbCronInterval)
        assertEquals(listOf(GONE, VISIBLE), b.shown())
        // Worked bounds: a non-numeric min becomes 3, a max of 100000 is cut to 9999, and 99 hours
        // is cut to 24.
        assertEquals(listOf(3, 9999, 24), save("x", "100000", "99"))
        // Neither permission was granted in this test, so both warnings appear.
        toasts("Izin alarm presisi belum diberikan - jadwal bisa telat", "Aktifkan 'Tampil di atas aplikasi lain' agar WA terbuka otomatis")
        val alarm = alarms.single()
        // Interval mode puts the alarm 24 hours ahead, within a minute.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 24 * 3_600_000L) < 60_000)
        // Without the exact-alarm permission, the window is heuristic.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
        b.cronCheck.isChecked = false
        // An empty min gives 3, "1.5" is not an integer so max gives 50, and empty hours give 6;
        // unchecking the schedule removes the alarm.
        assertEquals(listOf(3, 50, 6), save("", "1.5", ""))
        assertTrue(alarms.isEmpty())
        toasts("Jadwal otomatis NONAKTIF")
    }

    @Test
    fun timeButtonPicksTheDailyTime() {
        prefs(app).edit().putInt("cron_hour", 21).putInt("cron_minute", 30).commit()
        val activity = open()
        activity.click(R.id.timeButton)
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The picker opens at the stored 21:30 in 24-hour view.
        assertEquals(listOf(21, 30, true), shadowOf(dialog).run { listOf(hourOfDay, minute, is24HourView) })
        dialog.updateTime(6, 7)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        assertEquals("Jam kirim: 06:07", activity.binding.timeText.text.toString())
        // The picked time is only stored when saveButton is clicked.
        activity.click(R.id.saveButton)
        assertEquals(listOf(6, 7), ints("cron_hour", "cron_minute"))
    }

    @Test
    fun templateButtonWritesTheTemplate() {
        val activity = open()
        activity.click(R.id.templateButton)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        // The template is created through a document picker with this suggested file name.
        assertEquals(listOf(Intent.ACTION_CREATE_DOCUMENT, "text/csv", "template_ultahsender.csv"),
            listOf(picker.action, picker.type, picker.getStringExtra(Intent.EXTRA_TITLE)))
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://docs/t.csv"), out)
        // The write ends asynchronously after the picker answers, so the test waits for the toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/t.csv")))
        waitFor { ShadowToast.getTextOfLatestToast() == "Template tersimpan" }
        // The output starts with a byte-order mark, then a semicolon-separated header, then the
        // first sample row.
        assertTrue(out.toString().startsWith("\uFEFFnama;nomor;event;pesan\nAndi Wijaya;6281200000001;"))
        // A stream that throws on every write makes the second save fail.
        val full = object : java.io.OutputStream() { override fun write(b: Int) = throw java.io.IOException("full") }
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://docs/full.csv"), full)
        activity.click(R.id.templateButton)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/full.csv")))
        waitFor { ShadowToast.getTextOfLatestToast() == "Gagal menyimpan template" }
    }

    @Test
    fun systemScreensAndBack() {
        val activity = open()
        // Clicks a button and returns the action and the data of the intent it started.
        val started = { id: Int -> activity.click(id); shadowOf(activity).nextStartedActivity.run { action to data?.toString() } }
        val pkg = "package:" + app.packageName
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS to null, started(R.id.accessibilityButton))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to pkg, started(R.id.batteryButton))
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM to null, started(R.id.exactAlarmButton))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to pkg, started(R.id.overlayButton))
        ShadowSettings.setCanDrawOverlays(true)
        // Returning from the overlay screen refreshes the status text, which now reports the
        // overlay as active.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertTrue(activity.binding.statusText.text.contains("lain: AKTIF\n"))
        activity.click(R.id.backButton)
        assertTrue(activity.isFinishing)
    }
}
