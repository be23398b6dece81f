/*
 * Stand-in servers for the outside services the app talks to (a program of its own, not part of
 * the app): the AWS Cognito sign-in service (CognitoStandIn) and the H20 backend REST API
 * (BackendStandIn), on one local HTTP port, over the data file stand-in-data.json. Cognito calls
 * are POSTs with an X-Amz-Target header; everything else goes to the backend.
 *
 * Run alone: mvn -B test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=ag.h20.standin.StandInsKt [-Dstandin.port=8080]
 * and start the app's JVM with -Dh20.cognito.endpoint=http://localhost:8080
 * -Dh20.api.url=http://localhost:8080/
 */
package ag.h20.standin

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An answer with an HTTP status; the handlers throw it for an error reply. */
class Reply(val status: Int, val body: JsonElement) : Exception()

fun json(vararg pairs: Pair<String, Any?>): JsonObject = Gson().toJsonTree(mapOf(*pairs)).asJsonObject

class StandIns(dataFile: File) {
    val data: JsonObject = JsonParser().parse(dataFile.readText()).asJsonObject
    val tokens = Tokens()
    val cognito = CognitoStandIn(data, tokens)
    val backend = BackendStandIn(data, tokens)

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        val reply = try {
            val answer = if (target != null) cognito.call(target, JsonParser().parse(body).asJsonObject)
                         else backend.call(exchange.requestMethod, exchange.requestURI, exchange.requestHeaders, body)
            Reply(200, answer)
        } catch (reply: Reply) {
            reply
        }
        val bytes = reply.body.toString().toByteArray()
        val type = if (target != null) "application/x-amz-json-1.1" else "application/json"
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

/** JWT-shaped tokens signed with this process's own key, so they can be checked without state. */
class Tokens {
    private val key = SecretKeySpec(java.util.UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    fun issue(claims: JsonObject): String {
        val head = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = encoder.encodeToString(claims.toString().toByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    /** The token's claims, or null when it is not one of ours or has expired. */
    fun check(token: String?): JsonObject? {
        val parts = token?.split(".") ?: return null
        if (parts.size != 3 || sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val claims = JsonParser().parse(String(Base64.getUrlDecoder().decode(parts[1]))).asJsonObject
        return if (claims["exp"].asLong > System.currentTimeMillis() / 1000) claims else null
    }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return encoder.encodeToString(mac.doFinal(text.toByteArray()))
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: Integer.getInteger("standin.port", 8080)
    val server = StandIns(File(args.getOrNull(1) ?: "stubs/servers/stand-in-data.json")).start(port)
    println("Stand-in servers on http://localhost:${server.address.port}")
}
