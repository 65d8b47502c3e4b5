/*
 * Manages a license against a remote server, keeping the license key, email, token and cached
 * server URL in a preferences store that is encrypted when possible. validateLicense and
 * checkLicense read the stored key and email and pass them to requestLicense. requestLicense
 * resolves the server URL through fetchServerUrl, signs the request with HMAC-SHA256 and POSTs a
 * JSON body, returning LicenseSuccess or LicenseError. A successful validate stores the returned
 * token through the callback, while a successful release wipes the whole store. Every read and
 * write goes through prefs.
 */
package license

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.belvovex.sender.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object LicenseManager {

    /**
     * Each int is XORed with k and becomes one char, so the output length equals the array length;
     * for example 72 xor 1 = 73, which gives 'I'.
     */
    fun xor(arr: IntArray, k: Int) =
        arr.map { (it xor k).toChar() }.joinToString("")

    // URL fallback (XOR 73)
    val fallbackUrlCodes = intArrayOf(
        33, 61, 61, 57, 58,
        115, 102, 102, 40, 39, 45, 59, 38, 37, 40, 43, 58, 103, 58, 61, 38, 59, 44,
        102, 40, 57, 32, 103, 57, 33, 57
    )

    // kode kunci HMAC (XOR 41) — placeholder, ganti dengan kunci asli
    val hmacKeyCodes = intArrayOf(
        0, 0, 0, 0, 0, 0, 0, 0
    )

    /**
     * Hitung signature HMAC-SHA256 dari "$timestamp|$action|$key"
     */
    fun sign(timestamp: String, action: String, key: String): String {
        // The secret is decoded with key 41 on every call, and the server must rebuild the same
        // "timestamp|action|key" string to check X-Sign.
        val mac = Mac.getInstance("HmacSHA256")
        val secret = xor(hmacKeyCodes, 41)
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        val msg = "$timestamp|$action|$key"
        val bytes = mac.doFinal(msg.toByteArray())
        return buildString {
            for ((i, b) in bytes.withIndex()) {
                if (i > 0) append("")
                // Java's %x prints a negative byte as unsigned, so -1 gives "ff", and a 32-byte
                // MAC gives 64 lowercase hex characters.
                append("%02x".format(b))
            }
        }
    }

    // ============================
    //  REQUEST LISENSI/DEVICE (release / validate)
    // ============================
    suspend fun requestLicense(
        context: Context,
        action: String,                                 // "release" atau "validate"
        key: String,
        email: String,
        onToken: (String) -> Unit
    ): LicenseResult = withContext(Dispatchers.IO) {

        var conn: HttpURLConnection? = null
        try {
            // 1) Ambil URL server terlebih dulu (Remote Config / cache)
            val serverUrl = fetchServerUrl(context)

            // Unix time in seconds; the same string goes into the X-Timestamp header and the
            // signature, so the two must match.
            val timestamp = (System.currentTimeMillis() / 1000).toString()

            val payload = JSONObject().apply {
                put("action", action)
                put("key", key)
                put("email", email)
                // If ANDROID_ID is null, the literal "UNKNOWN" is sent as device_id.
                put(
                    "device_id",
                    Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ANDROID_ID
                    ) ?: "UNKNOWN"
                )
            }

            val url = URL(serverUrl) // <-- pakai serverUrl dari Remote Config
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-Timestamp", timestamp)
                // The signature covers timestamp, action and key only, not the email or device_id
                // in the body.
                setRequestProperty("X-Sign", sign(timestamp, action, key))
            }

            // kirim body
            conn.outputStream.use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val code = conn.responseCode
            // Non-2xx responses are read from errorStream, so the server's JSON error body still
            // reaches the parser; a null stream gives empty text.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            conn.disconnect()

            // Empty or non-JSON text throws here and is caught below, where it is reported as
            // NETWORK_ERROR with isNetwork true.
            val json = JSONObject(text)
            val ok = json.optBoolean("ok", false)

            // Success needs both ok=true and a 2xx code; for example, a 200 with ok=false becomes
            // a LicenseError with the server's code, which defaults to SERVER_ERROR.
            return@withContext if (ok && code in 200..299) {
                // A response with no token passes an empty string to onToken.
                val token = json.optString("token", "")
                onToken(token) // simpan lewat lambda di luar
                LicenseSuccess
            } else {
                LicenseError(
                    code = json.optString("code", "SERVER_ERROR"),
                    message = json.optString(
                        "message",
                        "Server menolak permintaan ($code)"
                    ),
                    isNetwork = false
                )
            }

        } catch (e: Exception) {
            // Every exception lands here, including URL, I/O and JSON failures, and maps to the
            // same network error.
            Log.e("LicenseManager", "HTTP $action failed", e)
            return@withContext LicenseError(
                code = "NETWORK_ERROR",
                message = "Tidak dapat menghubungi server lisensi.\nPastikan internet aktif lalu coba lagi.",
                isNetwork = true
            )
        }
    }

    fun clear2(context: Context) {
        // This clears every key in the store, including the cached server URL, not just the
        // license fields.
        prefs(context).edit().clear().apply()
    }

    fun hasLicense(context: Context): Boolean {
        // A license counts as present only when a token is stored; a saved key and email alone
        // return false.
        return prefs(context).contains("lic_token")
    }


    /**
     * Synchronized so that concurrent callers don't build the store at the same time; the store is
     * built again on each call rather than held here.
     */
    @Synchronized
    fun prefs(context: Context): SharedPreferences {
        // Coba pakai EncryptedSharedPreferences, fallback ke biasa kalau gagal
        var encrypted: SharedPreferences
        try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            encrypted = EncryptedSharedPreferences.create(
                context,
                "license_secure",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e("LicenseManager", "EncryptedSharedPreferences gagal, fallback biasa", e)
            // The fallback opens a plain, unencrypted file under the same name, "license_secure".
            encrypted = context.getSharedPreferences("license_secure", Context.MODE_PRIVATE)
        }
        return encrypted
    }

    /**
     * Sends a "release" for the stored license; on success the local store is cleared, so
     * hasLicense then returns false.
     */
    suspend fun checkLicense(context: SettingsActivity): LicenseResult {
        // baca data terakhir yang tersimpan (key + email)
        val key = prefs(context).getString("lic_key", null)
        val email = prefs(context).getString("lic_email", null)

        // A missing or empty key or email returns NO_LICENSE without contacting the server.
        if (key.isNullOrEmpty() || email.isNullOrEmpty()) {
            return LicenseError(
                code = "NO_LICENSE",
                message = "Belum ada lisensi tersimpan",
                isNetwork = false
            )
        }

        // kirim permintaan release ke server
        val res = requestLicense(
            context = context,
            action = "release",
            key = key,
            email = email,
            onToken = { /* release tidak perlu token */ }
        )

        if (res is LicenseSuccess) {
            // sukses release → hapus data lokal
            clear2(context)
        }

        return res
    }

    /**
     * The URL is resolved in this order: a non-blank Remote Config value, then the cached URL,
     * then the decoded built-in URL.
     */
    suspend fun fetchServerUrl(context: Context): String {
        val sp = prefs(context)

        // fallback bawaan dari XOR
        val fallback = xor(fallbackUrlCodes, 73)

        // ambil cache URL lama (kalau ada)
        val cached = sp.getString("lic_api_url", null)

        return try {
            // 1. Setup Remote Config
            val rc = Firebase.remoteConfig
            val settings = remoteConfigSettings {
                // Fetches within 3600 seconds of the last one reuse the values Remote Config
                // already holds.
                minimumFetchIntervalInSeconds = 3600L // cache 1 jam
            }
            rc.setConfigSettingsAsync(settings)

            // 2. Fetch + activate
            rc.fetchAndActivate().await()

            // 3. Ambil value
            val url = rc.getString("license_api_url").trim()

            // For example, a blank config with a cached URL returns the cache; with no cache
            // either, it returns the built-in URL. Whichever is chosen is then written back as the
            // cache.
            val finalUrl = if (url.isBlank()) {
                cached ?: fallback
            } else {
                url
            }

            // 4. Simpan ke cache
            sp.edit().putString("lic_api_url", finalUrl).apply()

            finalUrl

        } catch (e: Exception) {
            Log.w("LicenseManager", "Remote Config gagal, pakai cache/fallback", e)
            // On failure the cache is left unchanged, and the cached or built-in URL is returned.
            cached ?: fallback
        }
    }

    /**
     * Sends "validate"; on success onToken rewrites the key, email and token together, so
     * hasLicense becomes true.
     */
    suspend fun validateLicense(context: Context): LicenseResult {
        val key = prefs(context).getString("lic_key", null)
        val email = prefs(context).getString("lic_email", null)

        // The same guard as in checkLicense: no request is made without both stored values.
        if (key.isNullOrEmpty() || email.isNullOrEmpty()) {
            return LicenseError(
                code = "NO_LICENSE",
                message = "Belum ada lisensi tersimpan",
                isNetwork = false
            )
        }

        return requestLicense(
            context = context,
            action = "validate",
            key = key,
            email = email,
            onToken = { token ->
                // simpan key, email, dan token terbaru
                prefs(context)
                    .edit()
                    .putString("lic_key", key)
                    .putString("lic_email", email)
                    .putString("lic_token", token)
                    .apply()
            }
        )
    }
}
