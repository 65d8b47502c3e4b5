package ui

import android.content.Context
import android.widget.Toast

/** Shows [message] as a long toast; posted to the main thread by MainActivity.showMessage. */
class ShowMessageRunnable(val context: Context, val message: String) : Runnable {
    override fun run() {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
