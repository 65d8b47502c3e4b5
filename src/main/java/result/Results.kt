package result

import app.birthday.ContactInfo

/** A load that failed, with the message shown to the user. */
class ErrorResult(@JvmField val message: String)

/** A load that gave rows; never empty. */
class RowsResult(@JvmField val rows: List<ContactInfo>)

/** A fetch that failed. */
class FailureResult(@JvmField val message: String)

/** A fetch's body. */
class TextResult(@JvmField val text: String)
