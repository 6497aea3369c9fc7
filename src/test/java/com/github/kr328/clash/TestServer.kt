package com.github.kr328.clash

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

// Serves `pages` (path -> body) on 127.0.0.1; a missing path answers 404, each answer held while `hold` is up.
class TestServer {
    val pages = mutableMapOf<String, String>()
    var hold: CountDownLatch? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            hold?.await(5, TimeUnit.SECONDS)
            val body = pages[exchange.requestURI.path]?.toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() {
        hold?.countDown()
        server.stop(0)
    }
}

// Runs the main looper until the condition holds (the app's IO runs on its own threads).
fun waitFor(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("condition not met")
}

fun views(view: View): Sequence<View> = sequenceOf(view) +
    if (view is ViewGroup) (0 until view.childCount).asSequence().flatMap { views(view.getChildAt(it)) } else emptySequence()

fun texts(view: View) = views(view).filterIsInstance<TextView>().joinToString("\n") { it.text }
