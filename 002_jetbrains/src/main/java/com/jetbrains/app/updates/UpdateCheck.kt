package com.jetbrains.app.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.network.http.userAgentString
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.userAgent
import com.jetbrains.libraries.ex.serialization.json.extractor

/**
 * Asks the update service ([daemonUpdateHost]) with the query that [configure] sets. A failed call,
 * an error status or an unreadable answer throws.
 */
suspend fun updateCheck(
  clientProducer: () -> HttpClient,
  userAgentMoniker: () -> String,
  configure: URLBuilder.() -> Unit,
): UpdateCheckResponse = clientProducer().use { client ->
  val response = client.get(daemonUpdateHost) {
    expectSuccess = true
    userAgent(userAgentString(userAgentMoniker))
    url { configure() }
  }
  extractor.decodeFromString(UpdateCheckResponse.serializer(), response.bodyAsText())
}
