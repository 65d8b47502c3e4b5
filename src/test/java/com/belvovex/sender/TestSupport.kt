package com.belvovex.sender

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.birthday.ActivityHolder
import com.belvovex.sender.accessibility.WAAccessibilityService
import com.sun.net.httpserver.HttpServer
import license.LicenseManager
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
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

/** A loopback HTTP server: /moved redirects to /data.csv, /missing is 404, other paths answer [body]. */
class CsvServer(body: String) {
    /** The request URIs received, in order. */
    val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString())
            val status = when (exchange.requestURI.path) { "/moved" -> 302; "/missing" -> 404; else -> 200 }
            if (status == 302) exchange.responseHeaders.add("Location", "/data.csv")
            val bytes = if (status == 200) body.toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(status, if (status == 200) bytes.size.toLong() else -1)
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String = "data.csv") = "http://127.0.0.1:${server.address.port}/$path"
}

/** The sender's state is static: each test starts from a stopped sender and no service. */
fun resetSender() {
    ActivityHolder.running = false
    ActivityHolder.current = null
    ActivityHolder.queue.clear()
    ActivityHolder.tracker = null
    ActivityHolder.callback = null
    WAAccessibilityService.enabled = false
}

/** Connects the accessibility service, as the system does once the user enables it. */
fun connectService(): WAAccessibilityService {
    val service = Robolectric.setupService(WAAccessibilityService::class.java)
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    return service
}

/** Stands in for WhatsApp's chat window: a node tree holding its send button. Returns the button. */
fun WAAccessibilityService.showWhatsAppChat(pkg: String = "com.whatsapp"): AccessibilityNodeInfo {
    val root = AccessibilityNodeInfo.obtain()
    val send = AccessibilityNodeInfo.obtain().apply { viewIdResourceName = "com.whatsapp:id/send" }
    shadowOf(root).addChild(AccessibilityNodeInfo.obtain())
    shadowOf(root).addChild(send)
    shadowOf(this).setRootInActiveWindow(root)
    onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = pkg })
    return send
}
