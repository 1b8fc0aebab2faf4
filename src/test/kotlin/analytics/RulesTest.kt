/*
 * Tests the rules by which answers become results. Batch HTTP statuses map to SendResult, failed
 * flag fetches give null, and PostHogFlags.parseFlags handles both answer shapes. Further tests
 * cover JsonConverter's handling of nested values and PostHogConfig's host normalising. Canned
 * statuses come from a Ktor MockEngine, while key checks and connection failures use the real
 * PostHogStub.
 */
package analytics

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RulesTest {
    /**
     * Every request to this engine gets the same body and status.
     */
    private fun mock(status: HttpStatusCode, body: String = "") = MockEngine { respond(body, status) }

    @Test
    fun `batch answers map to SENT, RETRY or DROP`() {
        // Rate limiting (429) and unavailability (503) ask for a retry, while a bad request (400)
        // is dropped.
        for ((status, expected) in listOf(
            HttpStatusCode.TooManyRequests to SendResult.RETRY,
            HttpStatusCode.ServiceUnavailable to SendResult.RETRY,
            HttpStatusCode.BadRequest to SendResult.DROP,
        )) {
            val engine = mock(status)
            val result = runBlocking { BatchUploader(PostHogConfig(KEY, "http://127.0.0.1"), HttpClient(engine)).send(events) }
            assertEquals(expected, result, "HTTP $status")
            // Exactly one request was made, so send itself doesn't retry.
            assertEquals("http://127.0.0.1/batch/", engine.requestHistory.single().url.toString())
        }
        withStub { stub ->
            assertEquals(SendResult.DROP, EventSinkFactory.createEventSink("wrong", stub.address).send(events))
            assertEquals(SendResult.SENT, EventSinkFactory.createEventSink(KEY, stub.address).send(emptyList()))
            // Only one request is recorded for the two sends. A wrong key can only be caught by
            // the server, so the empty list must be answered SENT without any request.
            assertEquals(listOf("/batch/"), stub.requests)
            stub.stop()
            // With the server stopped the connection fails, and that counts as RETRY.
            assertEquals(SendResult.RETRY, EventSinkFactory.createEventSink(KEY, stub.address).send(events))
        }
    }

    @Test
    fun `failed flag fetches give null`() {
        withStub { stub ->
            assertNull(EventSinkFactory.createEventFlowSink("wrong", stub.address).track("user-1", null))
            // A 401 on /flags/ gives null without falling back to /decide/.
            assertEquals(listOf("/flags/?v=2"), stub.requests)
        }
        val garbled = PostHogFlags(PostHogConfig(KEY, "http://127.0.0.1"), HttpClient(mock(HttpStatusCode.OK, "not json")))
        // A 200 answer whose body isn't JSON also gives null.
        assertNull(runBlocking { garbled.track("user-1", emptyMap()) })
    }

    @Test
    fun `parseFlags reads both shapes`() {
        // When "flags" is present, featureFlags is ignored (so "c" is missing), and the non-object
        // entry "b" is skipped. The payload string is decoded as JSON, and the string "true" for
        // errorsWhileComputingFlags doesn't set partial.
        val both = PostHogFlags.parseFlags(
            """{"flags": {"a": {"enabled": true, "variant": "x", "metadata": {"payload": "{\"n\":1}"}}, "b": true},
               "featureFlags": {"c": true}, "errorsWhileComputingFlags": "true"}""",
        )
        assertEquals(FlagFetch(mapOf("a" to FlagValue(true, "x", Json.parseToJsonElement("""{"n":1}"""))), false), both)

        // In the legacy shape, a string value means enabled with that variant. A payload that
        // isn't valid JSON stays a string, and a null payload is left out.
        val legacy = PostHogFlags.parseFlags(
            """{"featureFlags": {"on": true, "off": false, "v": "control"},
               "featureFlagPayloads": {"on": "plain text", "v": null}, "errorsWhileComputingFlags": true}""",
        )
        val expected = mapOf(
            "on" to FlagValue(true, null, JsonPrimitive("plain text")),
            "off" to FlagValue(false),
            "v" to FlagValue(true, "control"),
        )
        assertEquals(FlagFetch(expected, true), legacy)
        assertNull(PostHogFlags.parseFlags("[1]"))
        // Neither a non-object root nor an object lacking both flag keys can be parsed.
        assertNull(PostHogFlags.parseFlags("""{"other": 1}"""))
    }

    enum class Plan { PRO }

    @Test
    fun `JsonConverter converts nested values`() {
        val converted = JsonConverter.toJsonMap(
            mapOf("m" to mapOf(1 to listOf(true, null)), "a" to arrayOf<Any>(2.5, Plan.PRO), "o" to StringBuilder("sb")),
        )
        // Map keys become strings ("1") and arrays become JSON arrays. The enum becomes its
        // lower-case name, and any other object becomes its toString().
        assertEquals(Json.parseToJsonElement("""{"m": {"1": [true, null]}, "a": [2.5, "pro"], "o": "sb"}"""), JsonObject(converted))
        assertEquals(JsonNull, JsonConverter.toJsonElement(null))
    }

    @Test
    fun `resolvedHost normalizes the host`() {
        // Surrounding whitespace and the trailing slash are removed.
        assertEquals("http://127.0.0.1:8000", PostHogConfig(KEY, "  http://127.0.0.1:8000/ ").resolvedHost())
        // A blank host falls back to the EU host.
        assertEquals("https://eu.i.posthog.com", PostHogConfig(KEY, " ").resolvedHost())
    }
}
