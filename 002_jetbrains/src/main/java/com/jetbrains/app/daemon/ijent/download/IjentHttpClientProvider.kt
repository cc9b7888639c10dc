/*
 * Builds a new Ktor client on the CIO engine on each call, and that client retries failed requests
 * after exponentially growing delays.
 */
package com.jetbrains.app.daemon.ijent.download

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestRetry
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

internal object IjentHttpClientProvider {
  fun httpClient(): HttpClient {
    return HttpClient(CIO) {
      install(HttpRequestRetry) {
        // Delays start at 500 ms and double per retry up to a 10 s cap, and each delay gets up to
        // 500 ms of random jitter.
        exponentialDelay(
          baseDelayMs = 500.milliseconds.inWholeMilliseconds,
          maxDelayMs = 10.seconds.inWholeMilliseconds,
          randomizationMs = 500.milliseconds.inWholeMilliseconds,
        )
      }
    }
  }
}
