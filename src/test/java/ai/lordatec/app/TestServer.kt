package ai.lordatec.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/** A small HTTP server on 127.0.0.1 in place of the app's API server; it keeps every request. */
class TestServer : AutoCloseable {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray) {
        val text: String get() = String(body, Charsets.UTF_8)
    }

    class Response(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    val requests = CopyOnWriteArrayList<Request>()
    private val routes = ConcurrentHashMap<String, (Request) -> Response>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val request = Request(
                exchange.requestMethod,
                exchange.requestURI.path,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                exchange.requestBody.readBytes(),
            )
            requests.add(request)
            val response = routes[request.path]?.invoke(request) ?: Response(404, ByteArray(0))
            response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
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

    fun json(path: String, status: Int = 200, body: () -> String) = on(path) { Response(status, body().toByteArray()) }

    fun requestsTo(path: String) = requests.filter { it.path == path }

    override fun close() = server.stop(0)
}
