/*
 * Sends batches to a local HTTP server through kind 0's send with an HttpBackend, then checks both
 * the request written and the SendResponse made. The server records each request's headers, method
 * and decompressed body. It answers /ok with a gzipped JSON wait, /moved with a redirect, and
 * anything else with 500.
 */
package app.dispatch

import backend.HttpBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import model.BatchedRequest
import net.SendResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.HttpRequest

@RunWith(RobolectricTestRunner::class)
class SendTest {
    private val seen = ArrayList<Pair<Map<String, List<String>>, String>>()
    /**
     * Port 0 lets the system pick a free port, which is read back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            seen.add(ex.requestHeaders + ("method" to listOf(ex.requestMethod)) to GZIPInputStream(ex.requestBody).reader().readText())
            when (ex.requestURI.path) {
                "/ok" -> {
                    ex.responseHeaders.add("Content-Encoding", "gzip")
                    ex.sendResponseHeaders(200, 0)
                    // The wait arrives as a JSON string, which org.json's optLong converts, so
                    // 1234L is expected.
                    GZIPOutputStream(ex.responseBody).use { it.write("{\"nextRequestWaitMillis\":\"1234\"}".toByteArray()) }
                }
                "/moved" -> { ex.responseHeaders.add("Location", "http://127.0.0.1/new"); ex.sendResponseHeaders(302, -1) }
                else -> ex.sendResponseHeaders(500, -1)
            }
            ex.close()
        }
        start()
    }
    /**
     * The second event's null tag should be dropped by the encoder, giving {"id":2}.
     */
    private val events = listOf(mapOf("id" to 1, "tag" to "a"), mapOf("id" to 2, "tag" to null))

    private fun send(path: String, key: String? = null, batch: List<Map<String, Any?>> = events, port: Int = server.address.port) =
        MultiplexCallback(0, HttpBackend(5000)).send(HttpRequest(URL("http://127.0.0.1:$port$path"), BatchedRequest(batch), key))

    @After
    fun stop() = server.stop(0)

    @Test
    fun postsTheBatchAndReadsTheWait() {
        assertEquals(SendResponse(200, null, 1234L), send("/ok", "k1"))
        val (headers, body) = seen.single()
        assertEquals(listOf("POST"), headers["method"])
        assertEquals(listOf("k1"), headers["X-goog-api-key"])
        // HttpServer normalizes header names to a capital first letter and lower case after it,
        // hence Content-encoding.
        assertEquals(listOf("gzip"), headers["Content-encoding"])
        assertEquals(listOf("application/json"), headers["Content-type"])
        // Parsed through JSONObject so that only the content is compared, not the spacing.
        assertEquals("{\"logRequest\":[{\"id\":1,\"tag\":\"a\"},{\"id\":2}]}", JSONObject(body).toString())
    }

    @Test
    fun mapsRedirectsAndErrors() {
        assertEquals(SendResponse(302, URL("http://127.0.0.1/new"), 0L), send("/moved"))
        // Without a key, no key header is sent.
        assertNull(seen.single().first["X-goog-api-key"])
        assertEquals(SendResponse(500, null, 0L), send("/fail"))
        // Any has no encoder in the config, so the fallback throws EncodeFailure, and this is
        // expected to come back as status 400.
        assertEquals(400, send("/ok", batch = listOf(mapOf("x" to Any()))).code)
        val closed = ServerSocket(0).use { it.localPort }
        // A port whose socket has just been closed refuses the connection, which is expected to
        // come back as status 500.
        assertEquals(500, send("/ok", port = closed).code)
    }
}
