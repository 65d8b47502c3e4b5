/*
 * Performs the boot broadcast's work from a suspending call and releases the broadcast's
 * PendingResult once that work ends.
 */
package sender.jobs

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.belvovex.sender.scheduler.BootReceiver

class BootReceiverJob(
    private val receiver: BootReceiver,
    private val context: Context,
    private val pendingResult: BroadcastReceiver.PendingResult
) {
    /**
     * Runs the receiver's boot handling, logging failures and always finishing the broadcast.
     */

    suspend fun run() {
        try {
            receiver.scheduleCronOnBoot(context.applicationContext)
        } catch (e: Exception) {
            Log.e("BootReceiver", "Boot handling failed", e)
        } finally {
            // Until finish() is called the system treats the broadcast as still running, so
            // skipping it would leave the receiver pending.
            pendingResult.finish()
        }
    }
}
