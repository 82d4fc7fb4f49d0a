// Test-side starter of the stand-ins in this folder (not app code): the family-cloud replacement
// (CloudStub), the sign-in stand-in (AuthStub) and the billing stand-in (BillingStub), each on a
// free port of 127.0.0.1, with the four settings that point the app at them.
package hong.writerpro.com.jinduoduo.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

object Stubs {
    private var started = false

    /** Starts all three once (later calls do nothing) and sets the app's settings. */
    @Synchronized
    fun start() {
        if (started) return
        val cloud = CloudStub.start()
        System.setProperty("jinduoduo.cloudDatabaseUrl", "$cloud/db")
        System.setProperty("jinduoduo.cloudStorageUrl", "$cloud/storage")
        System.setProperty("jinduoduo.authBaseUrl", "${AuthStub.start()}/jc-auth/")
        System.setProperty("jinduoduo.paymentBaseUrl", "${BillingStub.start()}/jc-auth/")
        started = true
    }
}

internal class Reply(val code: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

internal fun json(code: Int, value: Any?) = Reply(code, Gson().toJson(value).toByteArray())

internal fun HttpExchange.bodyJson(): JsonObject =
    requestBody.readBytes().decodeToString().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }

internal fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

internal fun HttpExchange.query(name: String): String? = requestURI.rawQuery.orEmpty().split('&')
    .map { it.split('=', limit = 2) }
    .firstOrNull { it[0] == name }
    ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

/** Serves [handle] on a free port of 127.0.0.1 and returns "http://127.0.0.1:<port>". */
internal fun serve(handle: (HttpExchange) -> Reply): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    server.createContext("/") { exchange ->
        val reply = runCatching { handle(exchange) }
            .getOrElse { json(500, mapOf("success" to false, "detail" to (it.message ?: it.toString()))) }
        exchange.responseHeaders.set("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }
    server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable).apply { isDaemon = true } }
    server.start()
    return "http://127.0.0.1:${server.address.port}"
}
