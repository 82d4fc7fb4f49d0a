// Small working replacement for the family cloud (a Firebase-style realtime database and storage
// bucket), in memory: JSON documents by path under /db/, bytes by object name under /storage/o.
package hong.writerpro.com.jinduoduo.stubs

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

object CloudStub {
    private val documents = ConcurrentHashMap<String, String>()
    private val objects = ConcurrentHashMap<String, Pair<String, ByteArray>>()

    fun start(): String = serve { exchange ->
        val path = exchange.requestURI.rawPath
        when {
            path.startsWith("/db/") -> database(exchange, URLDecoder.decode(path.removePrefix("/db/"), Charsets.UTF_8))
            path == "/storage/o" && exchange.requestMethod == "POST" -> upload(exchange)
            path.startsWith("/storage/o/") && exchange.requestMethod == "GET" ->
                objects[URLDecoder.decode(path.removePrefix("/storage/o/"), Charsets.UTF_8)]
                    ?.let { (type, bytes) -> Reply(200, bytes, type) }
                    ?: json(404, mapOf("error" to "object not found"))
            else -> json(404, mapOf("error" to "not found"))
        }
    }

    // GET answers the stored document or null; PUT replaces it with the body, which must be JSON.
    private fun database(exchange: HttpExchange, key: String): Reply = when (exchange.requestMethod) {
        "GET" -> Reply(200, (documents[key] ?: "null").toByteArray())
        "PUT" -> {
            val body = exchange.requestBody.readBytes().decodeToString()
            JsonParser.parseString(body)
            documents[key] = body
            Reply(200, body.toByteArray())
        }
        else -> json(405, mapOf("error" to "method not allowed"))
    }

    private fun upload(exchange: HttpExchange): Reply {
        val name = exchange.query("name")?.takeIf { it.isNotBlank() } ?: return json(400, mapOf("error" to "name is required"))
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
        val bytes = exchange.requestBody.readBytes()
        objects[name] = type to bytes
        return json(200, mapOf("name" to name, "contentType" to type, "size" to bytes.size.toString()))
    }
}
