/*
 * Runs each test against a PostHogStub on a free port, loaded with the flag definitions in
 * stubs/flags.json, and builds every sink through EventSinkFactory. Each test then checks two
 * things: what the sink returns, and what the stub recorded in its requests and events lists. The
 * events and proFlags fixtures are shared with RulesTest.
 */
package analytics

import ge.devtool.app.model.wireJson
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.PostHogStub
import java.io.File
import java.time.Instant

const val KEY = "phc_test"

/** Runs [block] against the PostHog stand-in with the shipped definitions, on a free port. */
fun withStub(legacy: Boolean = false, block: suspend (PostHogStub) -> Unit) {
    // The path is relative, so tests must run from the project root.
    val flags = Json.parseToJsonElement(File("stubs/flags.json").readText()).jsonObject
    // Port 0 lets the OS choose, and start() runs before block so stub.address has a real port.
    val stub = PostHogStub(0, KEY, flags, legacy).apply { start() }
    // The finally block stops the server even when an assertion throws, so no listener outlives
    // its test.
    try { runBlocking { block(stub) } } finally { stub.stop() }
}

val events = listOf(
    AnalyticsEvent("app_opened", "user-1", mapOf("plan" to JsonPrimitive("pro")), 1_700_000_000_000),
    AnalyticsEvent("settings_viewed", "user-1", emptyMap(), 1_700_000_000_001),
)

val proFlags = FlagFetch(
    mapOf(
        "beta-ui" to FlagValue(true, "control", Json.parseToJsonElement("""{"banner":"Try the new editor"}""")),
        "dark-mode" to FlagValue(true),
        "eu-pricing" to FlagValue(false),
    ),
    partial = true,
)

class JobsTest {
    @Test
    fun `sends an event batch`() = withStub { stub ->
        val sink = EventSinkFactory.createEventSink(KEY, stub.address + "/")
        assertEquals(SendResult.SENT, sink.send(events))
        // Both events travel in one request.
        assertEquals(listOf("/batch/"), stub.requests)
        assertEquals(events.size, stub.events.size)
        events.zip(stub.events).forEach { (sent, got) ->
            assertEquals(JsonPrimitive(sent.name), got["event"])
            assertEquals(JsonPrimitive("user-1"), got["distinct_id"])
            assertEquals(sent.properties, got["properties"])
            // Timestamps go out as ISO-8601 Instant strings built from the epoch milliseconds.
            assertEquals(JsonPrimitive(Instant.ofEpochMilli(sent.timestampMs).toString()), got["timestamp"])
        }
        assertEquals(JsonPrimitive("2023-11-14T22:13:20Z"), stub.events[0]["timestamp"])
    }

    @Test
    fun `a blank key switches analytics off`() = withStub { stub ->
        assertEquals(SendResult.DROP, EventSinkFactory.createEventSink("", stub.address).send(events))
        // A key of only whitespace counts as blank, just like the empty key above.
        val tracker = EventSinkFactory.createEventFlowSink(" ", stub.address)
        assertFalse(tracker.isEnabled)
        assertNull(tracker.track("user-1", mapOf("plan" to "pro")))
        // A disabled sink or tracker never reaches the server.
        assertTrue(stub.requests.isEmpty())
    }

    @Test
    fun `fetches flags, through decide when flags is missing`() {
        // Each pass gets a fresh stub, so the requests lists don't mix.
        for (legacy in listOf(false, true)) withStub(legacy) { stub ->
            val tracker = EventSinkFactory.createEventFlowSink(KEY, stub.address)
            assertTrue(tracker.isEnabled)
            assertEquals(proFlags, tracker.track("user-1", mapOf("plan" to "pro")))
            // The legacy stub answers /flags/ with 404, and the tracker then asks /decide/?v=3;
            // both answer shapes must parse to the same proFlags.
            val expectedPaths = if (legacy) listOf("/flags/?v=2", "/decide/?v=3") else listOf("/flags/?v=2")
            assertEquals(expectedPaths, stub.requests)
        }
    }

    @Test
    fun `keeps fetched flags in a cache`() = withStub { stub ->
        val fetch = EventSinkFactory.createEventFlowSink(KEY, stub.address).track("user-2", mapOf("plan" to "pro"))!!
        val cache = FlagCache(FlagSnapshot(fetch.values, 42))
        val snapshot = wireJson.decodeFromString<FlagCache>(wireJson.encodeToString(cache)).snapshot
        assertEquals(cache.snapshot, snapshot)
        // A cache JSON without a snapshot decodes to FlagSnapshot.EMPTY.
        assertEquals(FlagSnapshot.EMPTY, wireJson.decodeFromString<FlagCache>("{}").snapshot)
        assertTrue(snapshot.getBoolean("beta-ui", false))
        // The flag's stored value wins over the default whenever the key exists.
        assertFalse(snapshot.getBoolean("eu-pricing", true))
        assertTrue(snapshot.getBoolean("missing", true))
        assertEquals(proFlags.values["beta-ui"]!!.payload, snapshot.getJsonElement("beta-ui"))
        // dark-mode is on but has no payload, so the lookup gives null.
        assertNull(snapshot.getJsonElement("dark-mode"))
    }
}
