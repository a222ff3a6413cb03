/*
 * Serves HTTP on a loopback port and keeps each request before answering it. Tests register one
 * responder per exact path with on or json, and an unknown path gets an empty 404. hold parks one
 * path on a latch before its body is read, so a client's upload can be caught mid-transfer.
 * Handlers run on a cached thread pool, so the request list and the maps are concurrent
 * collections.
 */
package ai.lordatec.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A small HTTP server on 127.0.0.1 in place of the app's API server; it keeps every request. */
class TestServer : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray) {
        val text: String get() = String(body, Charsets.UTF_8)
    }

    class Response(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    val requests = CopyOnWriteArrayList<Request>()
    private val routes = ConcurrentHashMap<String, (Request) -> Response>()
    private val holds = ConcurrentHashMap<String, CountDownLatch>()
    /**
     * Port 0 lets the system choose a free port, and base reads it back from the bound address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            // A held path reads nothing, so the client's upload stalls in mid-body.
            holds[exchange.requestURI.path]?.await(30, TimeUnit.SECONDS)
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.path,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                exchange.requestBody.readBytes(),
            )
            requests.add(request)
            val response = routes[request.path]?.invoke(request) ?: Response(404, ByteArray(0))
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            // A length of -1 sends no body, and any other length is the exact byte count.
            exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
            exchange.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    val base: String get() = "http://127.0.0.1:${server.address.port}"

    fun url(path: String) = base + path

    fun on(path: String, respond: (Request) -> Response) {
        routes[path] = respond
    }

    /** Stalls requests to [path], before their body is read, until [release] is counted down. */
    fun hold(path: String, release: CountDownLatch) {
        holds[path] = release
    }

    fun json(path: String, status: Int = 200, body: () -> String) = on(path) { Response(status, body().toByteArray()) }

    fun requestsTo(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)
}
