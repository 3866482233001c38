/*
 * Shared test helpers. TestServer serves fixed answers per path on a free local port. waitFor
 * polls while draining the main looper, and views and texts walk the view tree. click presses a
 * label, and launch starts the activity refused by the backend, activating it when a source is
 * given.
 */
package com.elrivo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** HTTP server on this machine for the tests: each path answers from its handler. */
class TestServer : AutoCloseable {
    private val routes = HashMap<String, (Map<String, String>) -> Pair<Int, ByteArray>>()
    /**
     * Port 0 asks the system for any free port; url reads the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        // Pairs without '=' are dropped and values are URL-decoded: "a=1&b=x%20y" gives a to "1"
        // and b to "x y". A repeated key keeps its last value.
        server.createContext("/") { ex ->
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            // Unrouted paths answer 404 with no body.
            val (code, body) = routes[ex.requestURI.path]?.invoke(q) ?: (404 to ByteArray(0))
            // A length of -1 tells HttpServer there is no body; otherwise the exact length is
            // sent.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun bytes(path: String, h: (Map<String, String>) -> Pair<Int, ByteArray>) { routes[path] = h }
    fun route(path: String, h: (Map<String, String>) -> Pair<Int, String>) =
        bytes(path) { q -> h(q).let { it.first to it.second.toByteArray() } }

    override fun close() = server.stop(0)
}

fun waitFor(what: () -> Boolean) {
    // Ten seconds, in nanoseconds.
    val end = System.nanoTime() + 10_000_000_000L
    while (true) {
        // Running posted main-thread work each round lets worker results reach the activity. The
        // short sleep gives worker threads time to make progress.
        shadowOf(Looper.getMainLooper()).idle()
        if (what()) return
        check(System.nanoTime() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Depth-first, with each parent listed before its children.
 */
fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun MainActivity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun MainActivity.click(label: String) {
    var v: View = views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }
        ?: error("no $label in ${texts()}")
    // Climbs from the label to a clickable ancestor, since grid cells are clickable layouts
    // wrapped around their name text.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the app against the server; the device check refuses, so the test goes on through activate(). */
fun launch(s: TestServer, source: String? = null): MainActivity {
    Api.base = s.url
    // Replaces any earlier hello route on this server.
    s.route("/api/device/hello") { 403 to """{"status":"inactive","message":"Aparelho não ativado"}""" }
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    waitFor { a.stack == listOf(MainActivity.Scr.ACTIVATE) }
    if (source != null) a.activate(JSONObject(source))
    return a
}
