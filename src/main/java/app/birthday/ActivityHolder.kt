package app.birthday

import kotlinx.coroutines.Job
import sender.jobs.CronSentTracker

/** The sender's shared state, read and written on the main thread. */
object ActivityHolder {
    /** The screen the sender reports to, while one is open. */
    @JvmField
    var callback: ActivityCallback? = null

    @JvmField
    var running = false

    /** The row being sent; the accessibility service clears it once WhatsApp's send is clicked. */
    @JvmField
    var current: ContactInfo? = null

    @JvmField
    val queue = ArrayDeque<ContactInfo>()

    @JvmField
    var job: Job? = null

    @JvmField
    var total = 0

    @JvmField
    var sent = 0

    @JvmField
    var failed = 0

    /** The tracker of a scheduled run, else null. */
    @JvmField
    var tracker: CronSentTracker? = null

    /** The phone numbers of the rows in the current run. */
    @JvmField
    val pendingRows = ArrayList<String>()
}
