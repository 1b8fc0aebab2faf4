package analytics

import ge.devtool.app.model.wireJson
import ge.devtool.app.storage.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * [EventTracker] backed by PostHog's feature-flag endpoint over Ktor. The flags call is identified
 * and carries person properties; `$process_person_profile: false` is sent with every request.
 *
 * Host path: [track] tries `/flags/?v=2` first and falls back to the older `/decide/?v=3` ONLY on
 * an HTTP 404. Any other outcome, a 2xx carrying flags, another failing status, or a transport
 * failure, returns WITHOUT a `/decide/` retry.
 *
 * Boundary: never throws except for cancellation ([track] catches other errors and logs one quiet
 * line).
 *
 * @param config API key + host; blank API key makes [isEnabled] false and [track] a no-op.
 * @param httpClient HTTP client; defaults to one from [HttpClientProvider].
 */
class PostHogFlags(
    private val config: PostHogConfig,
    private val httpClient: HttpClient = HttpClientProvider.createClient(),
) : EventTracker {

    override fun isEnabled(): Boolean = config.apiKey.isNotBlank()

    /** A null [personProperties] map sends empty person properties. */
    override suspend fun track(distinctId: String, personProperties: Map<String, Any>?): FlagFetch? {
        if (!isEnabled()) return null
        return try {
            val body = buildRequestBody(distinctId, personProperties.orEmpty()).toString()
            val (status, raw) = sendPost("${config.resolvedHost()}/flags/?v=2", body)
            when {
                status in VALID_STATUS_RANGE -> parseFlags(raw)
                // Only 404 selects the legacy endpoint; any other non-2xx ends the fetch with null
                // and no retry.
                status != HTTP_NOT_FOUND -> notFetched(status)
                else -> {
                    // 404 on `/flags/`: retry once on the legacy `/decide/` endpoint.
                    val (legacyStatus, legacyRaw) =
                        sendPost("${config.resolvedHost()}/decide/?v=3", body)
                    if (legacyStatus in VALID_STATUS_RANGE) parseFlags(legacyRaw)
                    else notFetched(legacyStatus)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so coroutine cancellation is not
            // swallowed as a failed fetch.
            throw e
        } catch (e: Exception) {
            // Transport or body-read errors end here as a single warning; callers only ever see
            // null.
            AppLogger.w(TAG, "Flags not fetched: ${e.message}")
            null
        }
    }

    /**
     * One flags POST returning `(status, rawBody)`. Non-2xx never throws here; the caller needs the
     * status (404 selects the fallback). The body is read for every status.
     */
    private suspend fun sendPost(url: String, body: String): Pair<Int, String> {
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The body is read even for error statuses, so a 404 response is fully consumed before the
        // legacy retry.
        return response.status.value to response.bodyAsText()
    }

    /** Logs the failing HTTP status and returns null ("not fetched"). */
    private fun notFetched(status: Int): FlagFetch? {
        AppLogger.w(TAG, "Flags not fetched: HTTP $status")
        return null
    }

    /** Builds the flags request body; person property values are converted via [JsonConverter]. */
    internal fun buildRequestBody(
        distinctId: String,
        personProperties: Map<String, Any>,
    ): JsonObject = buildJsonObject {
        put("api_key", config.apiKey)
        put("distinct_id", distinctId)
        put("person_properties", JsonObject(JsonConverter.toJsonMap(personProperties)))
        // Sent on both the /flags/ and /decide/ attempts, since the same body string is reused.
        put("\$process_person_profile", false)
    }

    /**
     * After this the injected client is closed, so later track calls on this instance will fail
     * and return null through the catch.
     */
    override fun flush() {
        // Nothing buffered here: closing the client is the only cleanup.
        httpClient.close()
    }

    companion object {
        private const val TAG = "PostHogFlags"
        private const val HTTP_NOT_FOUND = 404
        private val VALID_STATUS_RANGE = 200..299

        /**
         * Normalize either PostHog response shape to [FlagFetch]:
         * - `/flags/?v=2`: `{"flags": {key: {enabled, variant?, metadata: {payload?}}}}`
         *   (payload is an object, or a JSON-encoded string to parse).
         * - legacy `/decide/?v=3`: `{"featureFlags": {key: bool|variant}, "featureFlagPayloads":
         *   {key: json-encoded string}}`.
         * Unparseable bodies / unknown shapes yield null.
         */
        internal fun parseFlags(raw: String): FlagFetch? {
            // Any parse failure or a non-object root (array, primitive) yields null rather than
            // throwing, so a garbled body counts as "not fetched".
            val root = runCatching { wireJson.parseToJsonElement(raw) as? JsonObject }.getOrNull()
                ?: return null
            // Only a literal JSON true sets the error marker; a missing key, a string "true" or
            // any non-boolean leaves it false.
            val errorsWhileComputing = root["errorsWhileComputingFlags"] == JsonPrimitive(true)

            (root["flags"] as? JsonObject)?.let { flags ->
                val mapped = flags.mapNotNull { (key, value) ->
                    val flag = value as? JsonObject ?: return@mapNotNull null
                    val variant = (flag["variant"] as? JsonPrimitive)?.contentOrNull
                    // A missing or non-boolean "enabled" is treated as off.
                    val enabled = (flag["enabled"] as? JsonPrimitive)?.booleanOrNull ?: false
                    val payload =
                        (flag["metadata"] as? JsonObject)?.get("payload")?.parsePayload()
                    key to FlagValue(enabled = enabled, variant = variant, payload = payload)
                }.toMap()
                // The v2 shape wins when both "flags" and "featureFlags" are present; entries
                // whose value is not an object are dropped.
                return FlagFetch(mapped, errorsWhileComputing)
            }

            (root["featureFlags"] as? JsonObject)?.let { flags ->
                val payloads = root["featureFlagPayloads"] as? JsonObject
                // Unlike the v2 branch, every key is kept here, even when its value is not a
                // primitive.
                val mapped = flags.mapValues { (key, value) ->
                    val primitive = value as? JsonPrimitive
                    // A boolean value means on/off with no variant; any other primitive (e.g.
                    // "control") is taken as the variant name.
                    val variant = if (primitive?.booleanOrNull == null) primitive?.contentOrNull else null
                    // A variant implies enabled, so {"beta": "control"} gives enabled=true,
                    // variant="control"; a non-primitive value gives enabled=false, variant=null.
                    val enabled = primitive?.booleanOrNull ?: (variant != null)
                    FlagValue(
                        enabled = enabled,
                        variant = variant,
                        payload = payloads?.get(key)?.parsePayload(),
                    )
                }
                return FlagFetch(mapped, errorsWhileComputing)
            }

            return null
        }

        /** JSON-encoded string payloads are parsed; a JSON null becomes null; anything else as-is. */
        internal fun JsonElement.parsePayload(): JsonElement? {
            val primitive = this as? JsonPrimitive
            if (primitive != null && primitive.isString) {
                // A string payload like "{\"a\":1}" becomes the object {"a":1}; a string that is
                // not valid JSON falls through to onFailure and is kept as the original string.
                runCatching { wireJson.parseToJsonElement(primitive.content) }
                    .onFailure { return primitive } // malformed string = plain string payload
                    .onSuccess { return it }
            }
            // A JSON null payload maps to null.
            return if (primitive?.contentOrNull == null && primitive != null) null else this
        }
    }
}
