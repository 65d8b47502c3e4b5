package com.belvovex.sender

import android.content.Context
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import license.LicenseManager
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

/** A loopback URL where nothing listens. */
fun closedUrl(): String = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }

/** Stores a licence as activation would, with the licence server at [apiUrl]. */
fun storeLicence(context: Context, apiUrl: String) {
    LicenseManager.prefs(context).edit()
        .putString("lic_key", "KEY-1").putString("lic_email", "a@b.c").putString("lic_token", "t")
        .putString("lic_api_url", apiUrl).commit()
}

fun prefs(context: Context) = context.getSharedPreferences("belvovex_sender", Context.MODE_PRIVATE)

/** Runs the main looper (and lets other threads work) until [done] holds. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < until)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Runs the main looper's clock on by [seconds], as the sender's delays need. */
fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** A loopback HTTP server answering every GET with [status] and [body]. */
fun serve(body: String, status: Int = 200): HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

fun HttpServer.url(path: String = "data.csv") = "http://127.0.0.1:${address.port}/$path"
