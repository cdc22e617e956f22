/*
 * Each request's full URI, query included, goes into requests, while answer sees only the path.
 * boardJson and updateJson build the bodies, and await polls a condition every 20 ms for up to 10
 * s.
 */
package tetra.blocks.level.bio.shield

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** A JDK HttpServer on a free port of this machine: the tests' fake board and update server. */
class TestServer(private val answer: (path: String) -> Pair<Int, String>) {
    /**
     * Copy-on-write, because the server's thread appends while the test thread reads.
     */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.toString()
            val (status, body) = answer(exchange.requestURI.path)
            val bytes = body.toByteArray()
            exchange.responseHeaders["Content-Type"] = "application/json"
            // An empty body sends length 0, which HttpServer treats as a chunked response; closing
            // the stream ends it.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}

fun boardJson(firmware: String = "1.0.0") =
    """{"radiation_dynamic":0.42,"radiation_static":0.2,"battery":77.0,"buzzer_enabled":false,""" +
        """"oled_enabled":true,"use_sieverts":true,"firmware_version":"$firmware","uptime":12}"""

fun updateJson(version: String) =
    """{"version":"$version","url":"http://127.0.0.1:9/app.zip","changelog":"notes","firmwareVersion":"2.0.0"}"""

fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}
