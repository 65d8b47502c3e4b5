// Stand-in (stubs/) for the licence server, which is outside: a loopback HTTP server that refuses
// every request with HTTP 403 and {"ok":false,"code":…,"message":…}. It never accepts a key.
// Tests and tries start it and point LicenseManager's cached lic_api_url at url.
package licenseserver

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class RefusingLicenseServer : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The headers and body of the last request, as the server received them. */
    @Volatile
    var lastHeaders: Map<String, List<String>> = emptyMap()

    @Volatile
    var lastBody = ""

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            lastHeaders = exchange.requestHeaders.toMap()
            lastBody = exchange.requestBody.bufferedReader().use { it.readText() }
            val answer = """{"ok":false,"code":"LICENSE_REFUSED","message":"Lisensi ditolak server"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(403, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
