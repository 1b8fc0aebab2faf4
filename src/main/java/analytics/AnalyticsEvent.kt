/*
 * Immutable record of one named event, its JSON properties and millisecond timestamp.
 */
package analytics

import kotlinx.serialization.json.JsonElement

data class AnalyticsEvent(
    val name: String,
    val distinctId: String,
    val properties: Map<String, JsonElement>,
    val timestampMs: Long,
)
