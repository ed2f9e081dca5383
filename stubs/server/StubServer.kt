// Stand-in for the app's server (base_url): a JDK HTTP server on this machine over the JSON data in data.json.
// GET a collection (sliced by page/per_page), GET one by id, POST adds, DELETE removes, 404 with {code, message}.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StubServer {
    lateinit var data: JsonObject
    private var server: HttpServer? = null

    fun start(port: Int = 8099) {
        data = JsonParser.parseString(File("stubs/server/data.json").readText()).asJsonObject
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/", ::handle)
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val (name, id) = uri.path.trim('/').split('/').let { it[0] to it.getOrNull(1) }
        val query = uri.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val node = data.get(name)
        val list = node as? JsonArray
        val element = if (id == null) node else list?.firstOrNull { (it as JsonObject).get("id")?.asString == id }
        val answer: JsonElement? = when (exchange.requestMethod) {
            "GET" -> if (id == null && list != null && "page" in query) page(list, query) else element
            "POST" -> list?.let { JsonParser.parseReader(exchange.requestBody.reader()).also(it::add) }
            "DELETE" -> element?.also { if (id == null) data.remove(name) else list!!.remove(it) }
            else -> null
        }
        val body = answer ?: JsonObject().apply {
            addProperty("code", "not_found")
            addProperty("message", "Nothing found at ${uri.path}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun page(list: JsonArray, query: Map<String, String>): JsonArray {
        val perPage = query["per_page"]?.toInt() ?: 10
        return JsonArray().apply { list.drop((query.getValue("page").toInt() - 1) * perPage).take(perPage).forEach(::add) }
    }
}
