/*
 * Runs LicenseManager.checkLicense for the settings screen and acts on the result. Success shows a
 * toast and restarts at LicenseActivity; an error re-enables the release button and toasts the
 * message.
 */
package app.ui

import android.content.Intent
import android.widget.Toast
import com.belvovex.sender.LicenseActivity
import com.belvovex.sender.SettingsActivity
import license.LicenseError
import license.LicenseManager
import license.LicenseSuccess

class ReleaseDeviceJob(private val activity: SettingsActivity) {
    suspend fun run() {
        when (val result = LicenseManager.checkLicense(activity)) {
            is LicenseSuccess -> {
                Toast.makeText(activity, "Perangkat dilepas", Toast.LENGTH_LONG).show()
                activity.startActivity(Intent(activity, LicenseActivity::class.java))
                // finishAffinity closes every activity of this task's affinity, so Back cannot
                // return to settings.
                activity.finishAffinity()
            }
            is LicenseError -> {
                activity.binding.releaseButton.isEnabled = true
                Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show()
            }
        }
    }
}
