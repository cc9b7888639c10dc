/*
 * Builds Ktor HTTP clients on the CIO engine that send the daemon's user agent on every request
 * and retry failed attempts with exponential backoff.
 */
package com.jetbrains.app.daemon.network

import com.jetbrains.app.daemon.info.USER_AGENT_MONIKER
import com.jetbrains.app.network.http.userAgentString
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.userAgent
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class DefaultHttpClientProvider : HttpClientProvider {
    /**
     * Each call builds a fresh client, so separate calls never share one client.
     */
    override fun httpClient(): HttpClient = HttpClient(CIO) {
        defaultRequest {
            userAgent(userAgentString(monikerProvider = USER_AGENT_MONIKER))
        }
        install(HttpRequestRetry) {
            // Waits double from the 500 ms base on each retry, capped at 10 s, with up to 500 ms
            // of random jitter added.
            exponentialDelay(
                baseDelayMs = 500.milliseconds.inWholeMilliseconds,
                maxDelayMs = 10.seconds.inWholeMilliseconds,
                randomizationMs = 500.milliseconds.inWholeMilliseconds,
            )
        }
    }
}
