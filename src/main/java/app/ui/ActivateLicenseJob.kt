/*
 * Activates a license key for an email and routes the user by outcome. On success it shows a
 * toast, opens MainActivity and closes the license screen. On error it re-enables the activate
 * button and shows the message.
 */
package app.ui

import android.content.Intent
import android.widget.Button
import android.widget.Toast
import com.belvovex.sender.LicenseActivity
import com.belvovex.sender.MainActivity
import license.LicenseError
import license.LicenseManager
import license.LicenseSuccess
import license.SaveLicenseLambda
import java.util.Locale

class ActivateLicenseJob(private val activity: LicenseActivity, private val licenseKey: String, private val email: String) {
    suspend fun run() {
        // Locale.ROOT keeps case mapping independent of the device language, so " ab-12x " becomes
        // "AB-12X". The same normalized key and email go to both the request and
        // SaveLicenseLambda.
        val key = licenseKey.trim().uppercase(Locale.ROOT)
        val mail = email.trim().lowercase(Locale.ROOT)

        val result = LicenseManager.requestLicense(
                    activity,
                    "activate",
                    key,
                    mail,
                    SaveLicenseLambda(
                            activity = activity,
                            key = key,
                            email = mail
                    )
        )

        when (result) {
            is LicenseSuccess -> {
                Toast.makeText(activity, "Aktivasi berhasil!", Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            }
            is LicenseError -> {
                (activity.binding.activateButton as Button).isEnabled = true
                activity.showMessage(result.message)
            }
        }
    }
}
