package analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A feature-flag evaluation: whether the flag is on, which multivariant
 * [variant] it resolved to (if any), and the optional JSON [payload].
 */
@Serializable
@SerialName("ge.devtool.app.analytics.FlagValue")
data class FlagValue(
    val enabled: Boolean,
    val variant: String? = null,
    val payload: JsonElement? = null,
)
