package analytics

import ge.devtool.app.storage.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.time.Instant
import java.util.concurrent.CancellationException

/**
 * Delivers a batch of [AnalyticsEvent]s to PostHog's `/batch/` endpoint.
 *
 * Transient failures (network error, 429, 5xx) report [SendResult.RETRY];
 * any other non-2xx status reports [SendResult.DROP]; an unconfigured sink
 * reports [SendResult.DROP] as well.
 *
 * An unexpected failure is logged at warning level and retried, never propagated;
 * only cancellation is rethrown.
 */
internal class BatchUploader(
    private val config: PostHogConfig,
    private val client: HttpClient = HttpClientProvider.createClient(),
) : BatchSender {

    /** True when a project API key is present, i.e. events will actually be sent. */
    fun isConfigured(): Boolean = config.apiKey.isNotBlank()

    override suspend fun send(events: List<AnalyticsEvent>): SendResult {
        // Without an API key nothing can ever be delivered. DROP discards the batch instead of
        // letting it queue up forever.
        if (!isConfigured()) return SendResult.DROP
        // An empty list counts as delivered and makes no request.
        if (events.isEmpty()) return SendResult.SENT

        return try {
            val response = client.post("${config.resolvedHost()}/batch/") {
                contentType(ContentType.Application.Json)
                setBody(buildBatchPayload(events).toString())
            }
            when (response.status.value) {
                in 200..299 -> SendResult.SENT
                // 429 and 5xx are treated as temporary, so the same batch may be sent again later.
                // Other statuses such as 400 or 401 are logged and dropped, because resending the
                // same body would fail the same way.
                429, in 500..599 -> SendResult.RETRY
                else -> {
                    AppLogger.w(TAG, "PostHog rejected a batch: HTTP ${response.status.value}")
                    SendResult.DROP
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must escape the catch-all below; otherwise a cancelled scope would get
            // RETRY back and keep running.
            throw e
        } catch (e: Exception) {
            // Any other failure, including a serialization error while building the body, is
            // logged and retried rather than thrown.
            AppLogger.w(TAG, "PostHog batch not sent: ${e.message}")
            SendResult.RETRY
        }
    }

    /**
     * Builds the PostHog `/batch/` request body:
     * `{"api_key": ..., "batch": [ {event, distinct_id, properties, timestamp}, ... ]}`.
     * `timestamp` is ISO-8601 UTC.
     */
    fun buildBatchPayload(events: List<AnalyticsEvent>): JsonObject = JsonObject(
        mapOf(
            "api_key" to JsonPrimitive(config.apiKey),
            "batch" to JsonArray(
                events.map { event ->
                    JsonObject(
                        mapOf(
                            "event" to JsonPrimitive(event.name),
                            "distinct_id" to JsonPrimitive(event.distinctId),
                            "properties" to JsonObject(event.properties),
                            "timestamp" to JsonPrimitive(
                                Instant.ofEpochMilli(event.timestampMs).toString(),
                            ),
                        ),
                    )
                },
            ),
        ),
    )

    /**
     * This closes the underlying HttpClient, so any send after flush will fail and report RETRY.
     */
    override fun flush() = client.close()

    companion object {
        private const val TAG = "PostHogAnalytics"
    }
}
