/*
 * Stand-in for the H20 backend REST API: answers the paths the app asks for, in the `_embedded`
 * envelopes its objects parse, with the data file's records of the farm named by X-Instance. A
 * request whose Authorization token is missing or expired gets 403.
 */
package ag.h20.standin

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import java.net.URI
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

class BackendStandIn(data: JsonObject, private val tokens: Tokens) {
    private val farms = data["farms"].asJsonObject
    private val users = data["backendUsers"].asJsonArray.map { it.asJsonObject }
    /** The phone devices the app has registered, in order. */
    val phoneDevices = CopyOnWriteArrayList<JsonObject>()
    /** HTTP statuses that the next requests get instead of their answers, one each (200: the answer), to try the app's error paths. */
    val failNext = ConcurrentLinkedQueue<Int>()

    fun call(method: String, uri: URI, headers: Headers, body: String): JsonElement {
        failNext.poll()?.takeIf { it != 200 }?.let { throw Reply(it, json("error" to "Failed")) }
        tokens.check(headers.getFirst("Authorization")) ?: throw Reply(403, json("error" to "Forbidden"))
        val farm = farms[headers.getFirst("X-Instance") ?: ""]?.asJsonObject ?: JsonObject()
        val query = uri.rawQuery?.split("&")?.associate { it.substringBefore("=") to it.substringAfter("=") } ?: emptyMap()
        val path = uri.path.trimEnd('/')
        return when {
            method == "POST" && path == "/phoneDevices" -> JsonParser().parse(body).asJsonObject.also { phoneDevices.add(it) }
            method != "GET" -> throw Reply(405, json("error" to "Method Not Allowed"))
            path == "/alerts" -> embedded("alerts", farm["alerts"])
            path == "/alertHistories/search/findByAlertId" -> embedded("alertHistories", farm["histories"]?.asJsonObject?.get(query["id"]))
            path.matches(Regex("/alertHistoryGroups/\\d+/conditions")) ->
                embedded("alertHistoryGroupConditions", farm["conditions"]?.asJsonObject?.get(path.split("/")[2]))
            path == "/users" -> embedded("users", JsonArray().apply { users.forEach { add(withLink(it, headers)) } })
            path == "/users/search/findByCognitoSub" ->
                withLink(users.find { it["cognitoSub"].asString == query["cognitoSub"] } ?: throw Reply(404, json("error" to "Not Found")), headers)
            else -> throw Reply(404, json("error" to "Not Found"))
        }
    }

    private fun embedded(name: String, list: JsonElement?) = JsonObject().apply {
        add("_embedded", JsonObject().apply { add(name, list ?: JsonArray()) })
    }

    private fun withLink(user: JsonObject, headers: Headers) = user.deepCopy().apply {
        add("_links", json("self" to mapOf("href" to "http://${headers.getFirst("Host")}/users/${user["id_"].asString}")))
    }
}
