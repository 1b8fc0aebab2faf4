/*
 * Builds a Ktor HTTP client on the CIO engine with a 10-second limit per request and a 5-second
 * connect limit, applied through private helpers from the client's configuration block.
 */
package analytics

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.HttpTimeoutConfig

object HttpClientProvider {
    fun createClient(): HttpClient {
        // Each call builds a separate client instance.
        return HttpClient(CIO) { configureClient(this) }
    }

    private fun configureTimeouts(config: HttpTimeoutConfig) {
        with(config) {
            requestTimeoutMillis = 10_000
            connectTimeoutMillis = 5_000
        }
    }

    private fun configureClient(config: HttpClientConfig<*>) {
        with(config) {
            install(HttpTimeout) { configureTimeouts(this) }
            // Non-2xx responses are returned to the caller instead of throwing
            expectSuccess = false

        }
    }
}
