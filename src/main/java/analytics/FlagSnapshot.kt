/*
 * Serializable record of flag values and the millisecond time they were fetched, with lookup
 * helpers.
 */
package analytics

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class FlagSnapshot(
    val values: Map<String, FlagValue> = emptyMap(),
    val fetchedAtMs: Long = 0L,
) {
    /**
     * Returns default when no value exists under name.
     */
    fun getBoolean(name: String, default: Boolean): Boolean = values[name]?.enabled ?: default
    fun getJsonElement(name: String): JsonElement? = values[name]?.payload

    companion object {
        val EMPTY = FlagSnapshot()
    }
}
