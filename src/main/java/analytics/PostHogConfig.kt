package analytics

/**
 * PostHog connection settings.
 *
 * A blank [apiKey] disables [PostHogFlags].
 *
 * @property host PostHog host, e.g. `https://eu.i.posthog.com`. A trailing slash or blank host is
 *   normalized in [resolvedHost], never mutated here.
 */
data class PostHogConfig(
    val apiKey: String,
    private val host: String,
) {
    /** Normalized host without any trailing slash, defaulting to the EU ingest endpoint. */
    fun resolvedHost(): String =
        host.trim().ifBlank { "https://eu.i.posthog.com" }.trimEnd('/')

    /**
     * Empty companion kept so extension members can be declared on PostHogConfig.Companion.
     */
    companion object
}
