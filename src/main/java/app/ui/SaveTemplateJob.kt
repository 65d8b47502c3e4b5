/*
 * Writes a sample semicolon-separated CSV template to a user-chosen Uri on the IO dispatcher. It
 * then reports success or failure with a toast on the caller's context.
 */
package app.ui

import android.net.Uri
import android.widget.Toast
import com.belvovex.sender.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

class SaveTemplateJob(private val activity: SettingsActivity, private val uri: Uri) {
    suspend fun run() {
        val ok = withContext(Dispatchers.IO) {
            // A null stream from openOutputStream, or a failure to open or write it, yields false.
            try {
                activity.contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(0xEF)
                    out.write(0xBB)
                    out.write(0xBF)
                    val tpl =
                        "nama;nomor;event;pesan\n" +
                                "Andi Wijaya;6281200000001;Belvovex;Selamat ulang tahun Andi Wijaya, Semoga sehat selalu!\n" +
                                "Rina Lestari;6281200000002;Belvovex;Selamat Ulang Tahun, kirim aset foto bareng CS!\n"
                    // Kotlin's toByteArray encodes as UTF-8. The header names four columns (nama,
                    // nomor, event, pesan), with one record per line.
                    out.write(tpl.toByteArray())
                    true
                } ?: false
            } catch (e: IOException) {
                false
            }
        }

        if (ok) {
            Toast.makeText(activity, "Template tersimpan", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "Gagal menyimpan template", Toast.LENGTH_SHORT).show()
        }
    }
}
