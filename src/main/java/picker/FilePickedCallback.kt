package picker

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultCallback
import com.belvovex.sender.MainActivity

/** The CSV picker's result: a null Uri (cancelled) changes nothing. */
class FilePickedCallback(val activity: MainActivity) : ActivityResultCallback<Uri?> {
    override fun onActivityResult(uri: Uri?) {
        if (uri == null) return
        // Read access is kept across restarts where the provider allows it.
        try {
            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (ignored: Exception) {
        }
        activity.selectedFileUri = uri
        activity.binding.tvNamaFile.text = activity.getFileName(uri)
        activity.saveSettings()
    }
}
