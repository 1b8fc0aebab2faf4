// The library's example: does a caller's part, all through EventSinkFactory.
// Arguments: API_KEY HOST DISTINCT_ID [name=value ...]; a blank API key runs with analytics off.
package example

import analytics.AnalyticsEvent
import analytics.EventSinkFactory
import analytics.FlagCache
import analytics.FlagSnapshot
import ge.devtool.app.model.wireJson
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

/**
 * Fewer than three arguments make this destructuring throw ArrayIndexOutOfBoundsException.
 */
fun main(args: Array<String>) = runBlocking {
    val (apiKey, host, distinctId) = args
    // An argument like "a=b=c" gives "a" to "b=c". One without '=' becomes both key and value. For
    // a repeated name, the last one wins.
    val properties = args.drop(3).associate { it.substringBefore('=') to it.substringAfter('=') }
    val now = System.currentTimeMillis()

    // 1. One batch of two events.
    val sink = EventSinkFactory.createEventSink(apiKey, host)
    val jsonProperties = properties.mapValues { JsonPrimitive(it.value) }
    // Adding the index gives each event its own ascending timestamp.
    val events = listOf("app_opened", "settings_viewed").mapIndexed { i, name ->
        AnalyticsEvent(name, distinctId, jsonProperties, now + i)
    }
    println("batch of ${events.size} events: ${sink.send(events)}")
    sink.flush()

    // 2. Feature flags for the distinct id and its person properties.
    val tracker = EventSinkFactory.createEventFlowSink(apiKey, host)
    println("tracking enabled: ${tracker.isEnabled}")
    val fetch = tracker.track(distinctId, properties)
    // A null fetch (analytics off or a failed fetch) prints nothing here and writes an empty cache
    // below.
    fetch?.values?.forEach { (key, value) ->
        println("flag $key: enabled=${value.enabled} variant=${value.variant} payload=${value.payload}")
    }
    println("partial: ${fetch?.partial}")
    tracker.flush()

    // 3. The flags through a FlagCache written to a file and read back.
    val file = File("target/flag-cache.json")
    file.writeText(wireJson.encodeToString(FlagCache(FlagSnapshot(fetch?.values.orEmpty(), now))))
    val snapshot = wireJson.decodeFromString<FlagCache>(file.readText()).snapshot
    println("cache $file: ${snapshot.values.size} flags")
    snapshot.values.keys.forEach { key ->
        println("cached $key: getBoolean=${snapshot.getBoolean(key, false)} getJsonElement=${snapshot.getJsonElement(key)}")
    }
}
