package app.birthday

/** One loaded row: who gets the greeting, at which phone, with which message. */
data class ContactInfo(val name: String, val phone: String, val message: String)
