/*
 * Drives the licence flows against a RefusingLicenseServer and checks three things: the refusal is
 * toasted, each screen keeps or drops the stored licence as expected, and the request carried the
 * expected signed headers and JSON body. server() creates the server and writes the device ID that
 * the body must carry, so it runs before any screen sends. Each test closes the server through
 * use. assertRefused reads the last headers and body the server recorded, so it is only called
 * once the request has finished.
 */
package com.belvovex.sender

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.provider.Settings.Secure
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import license.LicenseError
import license.LicenseManager
import licenseserver.RefusingLicenseServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private val app = RuntimeEnvironment.getApplication()

    // The ANDROID_ID written here is the device_id that assertRefused expects in the body.
    private fun server() = RefusingLicenseServer().also { Secure.putString(app.contentResolver, Secure.ANDROID_ID, "dev-1") }

    /** [action] for KEY-1 and a@b.c was signed, sent and refused. */
    private fun RefusingLicenseServer.assertRefused(action: String) {
        assertEquals("Lisensi ditolak server", ShadowToast.getTextOfLatestToast())
        // Header names are matched without regard to case, and single() fails the test if the
        // header is missing, repeated or has more than one value.
        val header = { name: String -> lastHeaders.entries.single { it.key.equals(name, true) }.value.single() }
        // The signature is recomputed from the timestamp that was actually sent, so the check does
        // not depend on the clock.
        assertEquals(LicenseManager.sign(header("X-Timestamp"), action, "KEY-1"), header("X-Sign"))
        assertEquals("""{"action":"$action","key":"KEY-1","email":"a@b.c","device_id":"dev-1"}""", lastBody)
    }

    @Test
    fun activationRefused() = server().use { server ->
        LicenseManager.prefs(app).edit().putString("lic_api_url", server.url).commit()
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        activity.binding.keyInput.setText(" key-1 ")
        activity.binding.emailInput.setText(" A@B.c ")
        val button = activity.binding.activateButton
        button.performClick()
        // The button stays disabled while the request runs and is enabled again when it ends,
        // which is what waitFor waits on.
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        server.assertRefused("activate")
        // A refused activation stores no licence and leaves the screen open.
        assertFalse(LicenseManager.hasLicense(app) || activity.isFinishing)
    }

    @Test
    fun refusalAtStartClearsTheLicence() = server().use { server ->
        storeLicence(app, server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Finishing shows that the startup check got its answer, and the next started activity
        // must be LicenseActivity.
        waitFor { activity.isFinishing }
        server.assertRefused("validate")
        assertFalse(LicenseManager.hasLicense(app))
        assertEquals(LicenseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun releaseAsksThenIsRefused() = server().use { server ->
        storeLicence(app, server.url)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val button = activity.binding.releaseButton
        val ask = { button.performClick(); ShadowDialog.getLatestDialog() as AlertDialog }
        val dialog = ask()
        assertEquals("Lepas Perangkat Ini?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        // Cancelling sends nothing, so the server's last body is still empty.
        assertTrue(button.isEnabled && server.lastBody.isEmpty())
        ask().getButton(BUTTON_POSITIVE).performClick()
        // The click reaches the listener through the looper; the job ends a few tasks later.
        repeat(9) { if (button.isEnabled) shadowOf(Looper.getMainLooper()).runOneTask() }
        // Disabled here shows that the release job started before the refusal came back.
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        server.assertRefused("release")
        // Unlike the startup check, a refused release keeps both the licence and the screen.
        assertTrue(LicenseManager.hasLicense(app) && !activity.isFinishing)
    }

    @Test
    fun noKeyOrEmailSendsNothing() = server().use { server ->
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The first case has no key and the second an empty email, and both count as no licence.
        for ((key, email) in listOf(null to "a@b.c", "KEY-1" to "")) {
            LicenseManager.prefs(app).edit().clear().putString("lic_key", key).putString("lic_email", email)
                .putString("lic_token", "t").putString("lic_api_url", server.url).commit()
            // Both the plain validation and the check tied to an activity fail with the same
            // non-network error, before any request is made.
            for (result in runBlocking { listOf(LicenseManager.validateLicense(app), LicenseManager.checkLicense(settings)) }) {
                result as LicenseError
                assertEquals(listOf("NO_LICENSE", "Belum ada lisensi tersimpan", false), listOf(result.code, result.message, result.isNetwork))
            }
        }
        assertEquals("", server.lastBody)
    }
}
