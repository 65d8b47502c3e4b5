/*
 * Robolectric tests of the scheduled run. A CsvServer serves a two-row CSV, and the preferences
 * set a daily run at 07:30 with 1-second delays. The tests fire the shadow alarm, let the
 * accessibility service click send, and check the sent set, re-arming, the boot path and the
 * trigger-time arithmetic.
 */
package com.belvovex.sender

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import app.birthday.ActivityHolder
import com.belvovex.sender.scheduler.AlarmScheduler
import com.belvovex.sender.scheduler.BootReceiver
import com.belvovex.sender.scheduler.CronReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CronTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val today = "cron_sent_" + SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * Andi's 0811 becomes 62811 and Budi's 628122 stays as it is, so 62811 and 628122 are the
     * phones the run compares.
     */
    private val server = CsvServer("nama,hp,text\nAndi,0811,Halo {nama}\nBudi,628122,Hai {nama}\n")

    @Before
    fun setUp() {
        // ActivityHolder is a process-wide object, so each test resets the sender state first.
        resetSender()
        // commit is used rather than apply so the values are written before the test goes on.
        prefs(app).edit().putBoolean("cron_enabled", true).putBoolean("cron_daily_mode", true)
            .putInt("cron_hour", 7).putInt("cron_minute", 30).putString("cron_api_url", server.url())
            .putInt("delay_min_sec", 1).putInt("delay_max_sec", 1).commit()
    }

    /**
     * The !! makes the test fail at once when no alarm is set.
     */
    private fun alarm(): ScheduledAlarm = alarms.peekNextScheduledAlarm()!!

    /** Fires the set alarm, as the system does at its time, and waits until the run has re-armed it. */
    private fun fire() {
        val fired = alarm()
        alarms.fireAlarm(fired)
        // The identity check waits for a new alarm object, not just any alarm, which shows the run
        // has re-armed.
        waitFor { alarms.peekNextScheduledAlarm().let { it != null && it !== fired } }
    }

    @Test
    fun alarmSendsTodaysUnsentRowsAndReArms() {
        // Andi is already marked as sent today, and an older day's key is added so the test can
        // check that the run removes it.
        prefs(app).edit().putStringSet(today, setOf("62811")).putStringSet("cron_sent_2000-01-01", setOf("1")).commit()
        val service = connectService()
        AlarmScheduler.schedule(app)
        fire()
        waitFor { ActivityHolder.current != null }
        // Only Budi's chat is opened, and its phone query parameter matches the row.
        assertEquals("628122", shadowOf(app).nextStartedActivity.data!!.getQueryParameter("phone"))
        // nextStartedActivity removes the activity it returns, so null here means no second chat
        // was opened.
        assertNull(shadowOf(app).nextStartedActivity)
        // A WhatsApp chat event lets the service click send and clear the current row.
        service.showWhatsAppChat()
        advance(1)
        assertFalse(ActivityHolder.running)
        // Today's set now holds both the earlier phone and the one just sent.
        assertEquals(setOf("62811", "628122"), prefs(app).getStringSet(today, null))
        assertFalse(prefs(app).contains("cron_sent_2000-01-01"))
        // A second run on the same day has nothing left to send.
        fire()
        // Idling the main looper runs every queued task, so any chat the run opened would show up
        // below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedLoadStillReArms() {
        // A path the server does not serve makes the load fail.
        prefs(app).edit().putString("cron_api_url", server.url("missing")).commit()
        AlarmScheduler.schedule(app)
        fire()
        // After the failed load nothing is left running and no chat is opened, yet fire() above
        // has already seen the alarm re-armed.
        assertFalse(ActivityHolder.running)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun bootReArmsOnlyWhenTheScheduleIsOn() {
        prefs(app).edit().putBoolean("cron_enabled", false).commit()
        // This calls the method directly, so the cron_enabled check is tested without the
        // broadcast.
        BootReceiver().scheduleCronOnBoot(app)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        prefs(app).edit().putBoolean("cron_enabled", true).commit()
        // This goes through the real receiver path: onReceive, goAsync and BootReceiverJob on IO.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
    }

    @Test
    fun nextTriggerAndItsPendingIntent() {
        val now = System.currentTimeMillis()
        val inAMinute = Calendar.getInstance().apply { add(Calendar.MINUTE, 1) }
        // Example: at 10:15:40 the saved time becomes 10:16 with seconds zeroed, which lies within
        // the next 60 seconds.
        prefs(app).edit().putInt("cron_hour", inAMinute.get(Calendar.HOUR_OF_DAY)).putInt("cron_minute", inAMinute.get(Calendar.MINUTE)).commit()
        AlarmScheduler.schedule(app)
        assertTrue(alarm().triggerAtTime in now..now + 60_000)
        val pending = shadowOf(alarm().operation)
        assertEquals(1001, pending.requestCode)
        assertEquals(CronReceiver::class.java.name, pending.savedIntent.component!!.className)
        assertEquals("com.belvovex.sender.action.RUN_CRON", pending.savedIntent.action)

        // A time already past today fires tomorrow.
        val aMinuteAgo = Calendar.getInstance().apply { add(Calendar.MINUTE, -1) }
        prefs(app).edit().putInt("cron_hour", aMinuteAgo.get(Calendar.HOUR_OF_DAY)).putInt("cron_minute", aMinuteAgo.get(Calendar.MINUTE)).commit()
        AlarmScheduler.schedule(app)
        // One minute ago today moves to tomorrow, about 23 h 59 m ahead.
        assertTrue(alarm().triggerAtTime in now + 23 * 3_600_000L..now + 24 * 3_600_000L)

        prefs(app).edit().putBoolean("cron_daily_mode", false).putInt("cron_interval_hours", 3).commit()
        AlarmScheduler.schedule(app)
        // Three hours is 10,800,000 ms; the extra 5 s covers the time since now was read.
        assertTrue(alarm().triggerAtTime - now in 3 * 3_600_000L..3 * 3_600_000L + 5_000)
        // Three schedule calls leave one alarm, because each call replaces the shared
        // PendingIntent.
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
