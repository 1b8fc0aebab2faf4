package analytics

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Converts the loosely-typed values callers hand us (Strings, Numbers, Booleans,
 * Enums, Iterables, Arrays, Maps) to [JsonElement]s without reflection.
 */
internal object JsonConverter {

    /** Converts every value of a property map, keeping its keys and order. */
    fun toJsonMap(map: Map<String, Any?>): Map<String, JsonElement> =
        map.mapValues { (_, value) -> toJsonElement(value) }

    /**
     * Recursively converts [value] to a [JsonElement]. Unknown types fall back to their
     * string form.
     */
    fun toJsonElement(value: Any?): JsonElement = when (value) {
        // Entries are matched in order, so an existing JsonElement passes through unchanged, and
        // enums become their lowercased name. A Map key is stringified with toString(), so two
        // keys with the same string form collapse to the last one.
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Enum<*> -> JsonPrimitive(value.name.lowercase())
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJsonElement(v) })
        is Iterable<*> -> JsonArray(value.map { toJsonElement(it) })
        is Array<*> -> JsonArray(value.map { toJsonElement(it) })
        else -> JsonPrimitive(value.toString())
    }
}
