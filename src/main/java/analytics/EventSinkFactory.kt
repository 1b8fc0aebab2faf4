/*
 * Each factory method wraps the key and host in a PostHogConfig for its real implementation.
 */
package analytics

object EventSinkFactory {
    // A blank API key yields a no-op implementation.
    fun createEventSink(apiKey: String, host: String): BatchSender =
        if (apiKey.isBlank()) DropBatchSender.INSTANCE else BatchUploader(PostHogConfig(apiKey, host))

    /**
     * Same blank-key check as above, so whitespace-only keys also disable tracking.
     */
    fun createEventFlowSink(apiKey: String, host: String): EventTracker =
        if (apiKey.isBlank()) NullEventTracker.INSTANCE else PostHogFlags(PostHogConfig(apiKey, host))
}
