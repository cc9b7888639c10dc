package com.jetbrains.app.daemon.shared

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.unixSocket
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.Serializable
import com.jetbrains.libraries.ex.serialization.json.extractor

/** What `GET /status` on a daemon socket gave. */
sealed interface StatusCheck {
  @Serializable
  data class Ok(val pid: Long, val processToken: String?, val version: String) : StatusCheck
  data object Error : StatusCheck
  data object NoResponse : StatusCheck
}

/** Sends every request of this client to the daemon's Unix socket at [path]. */
fun HttpClientConfig<*>.unixSocket(path: String) {
  defaultRequest { unixSocket(path) }
}

/** Asks the daemon at [socketPath] for its status: [StatusCheck.NoResponse] when nothing answers there. */
suspend fun HttpClient.checkDaemonRespondingAt(logger: Logger, socketPath: String): StatusCheck {
  val response = try {
    get("http://localhost/status") { unixSocket(socketPath) }
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (t: Throwable) {
    logger.debug("No response at $socketPath: $t")
    return StatusCheck.NoResponse
  }
  if (!response.status.isSuccess()) {
    logger.debug("Daemon at $socketPath answered ${response.status}")
    return StatusCheck.Error
  }
  return try {
    extractor.decodeFromString(StatusCheck.Ok.serializer(), response.bodyAsText())
  }
  catch (t: Exception) {
    logger.debug("Daemon at $socketPath sent an unreadable status: $t")
    StatusCheck.Error
  }
}
