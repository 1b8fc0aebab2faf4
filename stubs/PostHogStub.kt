// Stand-in for PostHog, which can't be had here: a small HTTP server on 127.0.0.1 that serves only
// the endpoints this library calls (/batch/, /flags/?v=2, /decide/?v=3), computing every answer
// from the request and its flag definitions. Not the real service and not part of the library.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Accepts only [apiKey]. [flags] maps each flag key to its definition:
 * `{"property": name, "values": [...], "variant": ..., "payload": ...}`; a flag with no `property`
 * is on for everyone. A [legacy] server has no `/flags/` and answers it 404.
 */
class PostHogStub(port: Int, private val apiKey: String, private val flags: JsonObject, private val legacy: Boolean = false) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Every event received on `/batch/`, as sent. */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** The path and query of every request received. */
    val requests = CopyOnWriteArrayList<String>()

    val address: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/batch/") { exchange -> handle(exchange) { batch(it) } }
        server.createContext("/flags/") { exchange ->
            handle(exchange) { if (legacy) 404 to null else flagsAnswer(it, legacyShape = false) }
        }
        server.createContext("/decide/") { exchange -> handle(exchange) { flagsAnswer(it, legacyShape = true) } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Reads the body as a JSON object (null when it is not one) and writes the handler's answer. */
    private fun handle(exchange: HttpExchange, handler: (JsonObject?) -> Pair<Int, JsonElement?>) {
        requests += exchange.requestURI.toString()
        val text = exchange.requestBody.readBytes().decodeToString()
        val (status, answer) = handler(runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull())
        val bytes = (answer ?: JsonPrimitive(if (status == 404) "not found" else "error")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun keyOf(body: JsonObject) = (body["api_key"] as? JsonPrimitive)?.content

    private fun batch(body: JsonObject?): Pair<Int, JsonElement?> {
        val batch = body?.get("batch") as? JsonArray ?: return 400 to null
        if (keyOf(body) != apiKey) return 401 to null
        batch.map { it.jsonObject }.forEach { event ->
            events += event
            println("event ${event["event"]} distinct_id=${event["distinct_id"]} timestamp=${event["timestamp"]} properties=${event["properties"]}")
        }
        return 200 to buildJsonObject { put("status", 1) }
    }

    private fun flagsAnswer(body: JsonObject?, legacyShape: Boolean): Pair<Int, JsonElement?> {
        if (body == null) return 400 to null
        if (keyOf(body) != apiKey) return 401 to null
        val person = body["person_properties"] as? JsonObject ?: JsonObject(emptyMap())
        var errors = false
        // key to (enabled, variant, payload as a JSON-encoded string); an off flag has neither.
        val results = flags.mapValues { (_, value) ->
            val definition = value.jsonObject
            val property = (definition["property"] as? JsonPrimitive)?.content
            val actual = property?.let { person[it] }
            if (property != null && actual == null) errors = true
            // This stub only checks whether a single person property's value is in a fixed list.
            // PostHog also evaluates rollout percentages and multiple release conditions.
            val enabled = property == null ||
                (actual as? JsonPrimitive)?.content in definition["values"]?.jsonArray.orEmpty().map { (it as JsonPrimitive).content }
            Triple(
                enabled,
                definition["variant"].takeIf { enabled } ?: JsonNull,
                definition["payload"]?.takeIf { enabled }?.let { JsonPrimitive(it.toString()) } ?: JsonNull,
            )
        }
        val answer = if (legacyShape) buildJsonObject {
            put("featureFlags", JsonObject(results.mapValues { (_, r) -> if (r.second is JsonNull) JsonPrimitive(r.first) else r.second }))
            put("featureFlagPayloads", JsonObject(results.filterValues { it.third !is JsonNull }.mapValues { it.value.third }))
            put("errorsWhileComputingFlags", errors)
        } else buildJsonObject {
            put("flags", JsonObject(results.mapValues { (key, r) ->
                buildJsonObject {
                    put("key", key)
                    put("enabled", r.first)
                    put("variant", r.second)
                    put("metadata", buildJsonObject { put("payload", r.third) })
                }
            }))
            put("errorsWhileComputingFlags", errors)
        }
        return 200 to answer
    }
}

/** Arguments: PORT (0 picks a free one) API_KEY FLAGS_JSON_FILE [--legacy]. Runs until stopped. */
fun main(args: Array<String>) {
    val legacy = "--legacy" in args
    val (port, key, file) = args.filter { it != "--legacy" }
    val stub = PostHogStub(port.toInt(), key, Json.parseToJsonElement(File(file).readText()).jsonObject, legacy)
    stub.start()
    println("PostHog stand-in listening on ${stub.address}" + if (legacy) " (legacy: no /flags/)" else "")
}
