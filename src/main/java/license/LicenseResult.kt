package license

/** The licence server's answer. */
abstract class LicenseResult

object LicenseSuccess : LicenseResult()

/** [isNetwork] is true when no server answered. */
class LicenseError(val code: String, val message: String, val isNetwork: Boolean) : LicenseResult()
