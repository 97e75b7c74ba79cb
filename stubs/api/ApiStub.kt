// Stand-in for the web shop's API, which can't be had here: a small working server on 127.0.0.1 and
// a free port, written from the calls of gateway/DeliveryDiretoGateway. It answers from the brands
// and stores of brands.json, and keeps and prints every request it is sent.
package stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class ApiStub(dataFile: File = File("stubs/api/brands.json")) {
    /** One request: its method and path, its query and form fields, and the app's headers. */
    data class Received(val request: String, val fields: Map<String, String>, val headers: Map<String, String>)

    private val brands = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val received: MutableList<Received> = CopyOnWriteArrayList()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val fields = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().decodeToString())
        val headers = APP_HEADERS.mapNotNull { name -> exchange.requestHeaders.getFirst(name)?.let { name to it } }.toMap()
        received += Received("$method $path", fields, headers).also { println("API stand-in received: $it") }

        val segments = path.trim('/').split('/')
        val brand = brands[segments[0]] as? JsonObject
        val store = (brand?.get("stores") as? JsonObject)?.get(segments.getOrElse(1) { "" }) as? JsonObject
        val action = "$method ${segments.drop(1).lastOrNull()}"
        val answer = when {
            action == "GET basic_info" && segments.size == 2 -> envelope(brand?.let { brandData(it) })
            action == "GET basic-info" && segments.size == 3 -> envelope(store?.let { storeData(it) })
            action == "POST retrieveUser" && brand != null -> {
                val token = exchange.requestHeaders.getFirst("X-User-Token").orEmpty()
                if (token.isNotEmpty()) {
                    val session = sessions.getOrPut(token) { UUID.randomUUID().toString() }
                    exchange.responseHeaders.add("Set-Cookie", "dd${segments[0]}=$session; Path=/")
                }
                JsonObject(emptyMap())
            }
            action == "POST register_push_token" && brand != null -> JsonObject(emptyMap())
            path == "/track_push_open" && method == "POST" -> JsonObject(emptyMap())
            else -> envelope(null)
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer["data"] is JsonNull) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun envelope(data: JsonObject?) = buildJsonObject {
        put("status", if (data != null) "success" else "not_found")
        put("data", data ?: JsonNull)
    }

    private fun brandData(brand: JsonObject) = buildJsonObject {
        put("brand", buildJsonObject {
            put("id", brand.getValue("id"))
            put("brands_setting", buildJsonObject {
                put("primary_color", brand.getValue("primary_color"))
                put("initial_screen_type", brand.getValue("initial_screen_type"))
            })
        })
    }

    private fun storeData(store: JsonObject) = buildJsonObject {
        put("id", store.getValue("id"))
        put("settings", buildJsonObject { put("secondary_color", store.getValue("secondary_color")) })
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate { pair ->
            val (key, value) = pair.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    companion object {
        val APP_HEADERS = listOf("X-User-Token", "X-Android-Id", "User-Agent", "X-App-Version", "fresh")
    }
}
