package app.core

import app.birthday.ContactInfo
import result.ErrorResult
import result.FailureResult
import result.RowsResult
import result.TextResult
import java.net.HttpURLConnection
import java.net.URL

/** Fetches and parses the CSV rows of the API URL and sheet sources. */
object CsvSource {
    /** GET of [url]: a [TextResult] with the body, or a [FailureResult]. */
    @JvmStatic
    fun fetch(url: String): Any = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 15000
            instanceFollowRedirects = true
        }
        try {
            val code = conn.responseCode
            if (code !in 200..299) {
                FailureResult("HTTP $code")
            } else {
                TextResult(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        FailureResult(e.message ?: e.toString())
    }

    /** Loads the rows of the API URL: a [RowsResult] or an [ErrorResult]. */
    @JvmStatic
    fun loadApi(url: String): Any {
        if (url.isBlank()) return ErrorResult("URL API kosong")
        val fetched = fetch(url)
        if (fetched is FailureResult) return ErrorResult(fetched.message)
        val rows = parseCsv((fetched as TextResult).text)
        return if (rows.isEmpty()) ErrorResult("Tidak ada baris data valid di CSV") else RowsResult(rows)
    }

    /**
     * Rows of a CSV text whose header names the columns (any case): nama; nomor or hp; pesan or
     * text. `;` separates when the header line holds one, else `,`. Phones keep their digits, a
     * leading 0 becoming 62; rows without a phone are skipped.
     */
    @JvmStatic
    fun parseCsv(text: String): List<ContactInfo> {
        val body = text.removePrefix("\uFEFF")
        val separator = if (body.substringBefore('\n').contains(';')) ';' else ','
        val records = records(body, separator)
        val header = records.firstOrNull()?.map { it.trim().lowercase() } ?: return emptyList()
        val nameIndex = header.indexOf("nama")
        val phoneIndex = header.indexOfFirst { it == "nomor" || it == "hp" }
        val messageIndex = header.indexOfFirst { it == "pesan" || it == "text" }
        return records.drop(1).mapNotNull { fields ->
            var phone = fields.getOrNull(phoneIndex)?.filter { it.isDigit() }.orEmpty()
            if (phone.startsWith("0")) phone = "62" + phone.substring(1)
            if (phone.isEmpty()) {
                null
            } else {
                ContactInfo(
                    fields.getOrNull(nameIndex)?.trim().orEmpty(),
                    phone,
                    fields.getOrNull(messageIndex)?.trim().orEmpty()
                )
            }
        }
    }

    /** Splits [text] into records of fields; quoted fields may hold the separator, line breaks and "". */
    private fun records(text: String, separator: Char): List<List<String>> {
        val records = ArrayList<List<String>>()
        var fields = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '"' && text.getOrNull(i + 1) == '"' -> { field.append('"'); i++ }
                c == '"' -> quoted = !quoted
                quoted -> field.append(c)
                c == separator -> { fields.add(field.toString()); field.clear() }
                c == '\n' -> { fields.add(field.toString()); field.clear(); records.add(fields); fields = ArrayList() }
                c != '\r' -> field.append(c)
            }
            i++
        }
        if (field.isNotEmpty() || fields.isNotEmpty()) {
            fields.add(field.toString())
            records.add(fields)
        }
        return records
    }
}
