package app.birthday

/** The screen that the sender reports to (MainActivity). */
interface ActivityCallback {
    fun appendLog(text: String)
    fun showMessage(message: String)
}
