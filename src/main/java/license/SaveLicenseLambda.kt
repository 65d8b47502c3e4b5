package license

import android.content.Context

/** Stores the activated key and email with the token that the server gave. */
class SaveLicenseLambda(val activity: Context, val key: String, val email: String) : (String) -> Unit {
    override operator fun invoke(token: String) {
        LicenseManager.prefs(activity)
            .edit()
            .putString("lic_key", key)
            .putString("lic_email", email)
            .putString("lic_token", token)
            .apply()
    }
}
