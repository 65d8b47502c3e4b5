/*
 * Validates the stored license from MainActivity and acts only on errors. A network error is just
 * logged. Any other error clears the license, shows the message and sends the user to
 * LicenseActivity.
 */
package app.ui

import android.content.Intent
import android.widget.Toast
import com.belvovex.sender.LicenseActivity
import com.belvovex.sender.MainActivity
import license.LicenseError
import license.LicenseManager

class ValidateLicenseJob(private val activity: MainActivity) {
    suspend fun run() {
        when (val result = LicenseManager.validateLicense(activity)) {
            is LicenseError -> {
                // Comparing with true treats a null isNetwork as not a network error, so that case
                // takes the clearing branch.
                if (result.isNetwork == true) {
                    activity.appendLog("Peringatan: tidak bisa validasi lisensi (offline)")
                } else {
                    LicenseManager.clear2(activity)
                    Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
                    activity.startActivity(Intent(activity, LicenseActivity::class.java))
                    activity.finish()
                }
            }
        }
    }
}
