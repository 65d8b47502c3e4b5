package com.belvovex.sender

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import license.LicenseError
import license.LicenseManager
import licenseserver.RefusingLicenseServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val refused = "Lisensi ditolak server"

    /** The server got [action] for KEY-1, signed over its own timestamp, with the stored email. */
    private fun RefusingLicenseServer.assertSigned(action: String) {
        val header = { name: String -> lastHeaders.entries.single { it.key.equals(name, true) }.value.single() }
        val timestamp = header("X-Timestamp")
        assertTrue(Math.abs(timestamp.toLong() - System.currentTimeMillis() / 1000) < 60)
        assertEquals(LicenseManager.sign(timestamp, action, "KEY-1"), header("X-Sign"))
        assertEquals("""{"action":"$action","key":"KEY-1","email":"a@b.c","device_id":"dev-1"}""", lastBody)
    }

    private fun deviceId() = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")

    @Test
    fun activationRefusedShowsTheServerMessage() = RefusingLicenseServer().use { server ->
        LicenseManager.prefs(app).edit().putString("lic_api_url", server.url).commit()
        deviceId()
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        activity.binding.keyInput.setText(" key-1 ")
        activity.binding.emailInput.setText(" A@B.c ")
        val button = activity.binding.activateButton
        button.performClick()
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        server.assertSigned("activate")
        assertFalse(LicenseManager.hasLicense(app) || activity.isFinishing)
    }

    @Test
    fun refusalAtStartClearsTheLicenceAndOpensActivation() = RefusingLicenseServer().use { server ->
        storeLicence(app, server.url)
        deviceId()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { activity.isFinishing }
        assertFalse(LicenseManager.hasLicense(app))
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        server.assertSigned("validate")
    }

    @Test
    fun releaseAsksFirstAndARefusalEnablesTheButtonAgain() = RefusingLicenseServer().use { server ->
        storeLicence(app, server.url)
        deviceId()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val button = activity.binding.releaseButton
        val ask = { button.performClick(); ShadowDialog.getLatestDialog() as AlertDialog }
        val dialog = ask()
        assertEquals("Lepas Perangkat Ini?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        assertTrue(button.isEnabled && server.lastBody.isEmpty())
        ask().getButton(BUTTON_POSITIVE).performClick()
        // The dialog hands the click on through the looper; the job ends at the next few tasks.
        repeat(9) { if (button.isEnabled) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        server.assertSigned("release")
        assertTrue(LicenseManager.hasLicense(app) && !activity.isFinishing)
    }

    @Test
    fun withoutAStoredKeyAndEmailNothingIsSent() = RefusingLicenseServer().use { server ->
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for ((key, email) in listOf(null to "a@b.c", "KEY-1" to null, "" to "a@b.c", "KEY-1" to "")) {
            LicenseManager.prefs(app).edit().clear().putString("lic_key", key).putString("lic_email", email)
                .putString("lic_token", "t").putString("lic_api_url", server.url).commit()
            for (result in runBlocking { listOf(LicenseManager.validateLicense(app), LicenseManager.checkLicense(settings)) }) {
                result as LicenseError
                assertEquals(listOf("NO_LICENSE", "Belum ada lisensi tersimpan", false), listOf(result.code, result.message, result.isNetwork))
            }
        }
        assertEquals("", server.lastBody)
    }
}
