package com.jetbrains.app.daemon.uri.handler

import com.jetbrains.app.daemon.config.configKey
import com.jetbrains.app.daemon.network.DefaultHttpClientProvider
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val LOG = Logger.tag("smartLinkConfirm")

/** The smart-link service; outcomes go to `<endpoint>/confirm`. The daemon's config file can set it. */
val SMART_LINK_ENDPOINT_KEY = configKey("smartLinkEndpoint", String.serializer(), "https://smart-link.example/api")

/** Confirm calls outlive the URI request that started them; one failing does not stop the others. */
internal val smartLinkConfirmScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("smart link confirm"))

/** Tells the smart-link service how the attempt [attemptId] went; a failure is logged only. */
suspend fun confirmSmartLink(attemptId: String, attemptToken: String, outcome: SmartLinkOutcome, endpoint: String) {
  try {
    DefaultHttpClientProvider().httpClient().use { client ->
      val response = client.post(endpoint) {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
          put("attempt_id", attemptId)
          put("attempt_token", attemptToken)
          put("outcome", outcome.wireValue)
        }.toString())
      }
      if (response.status.isSuccess()) {
        LOG.info("Smart link attempt $attemptId confirmed as ${outcome.wireValue}")
      } else {
        LOG.warn("Smart link confirmation of $attemptId failed: ${response.status}")
      }
    }
  } catch (t: Throwable) {
    currentCoroutineContext().ensureActive()
    LOG.warn("Smart link confirmation of $attemptId failed", t)
  }
}
