/*
 * Serves the daemon's system websocket API: echo returns each incoming message on the outgoing
 * channel, and eventsHandleUri registers a URI handler for a process ID that forwards each URI as
 * a UrlHandlingMessage. That handler entity stays in use until the caller cancels, and the finally
 * block then logs the unregistration.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.system.server.ws.DaemonSystemWsApiServer
import com.jetbrains.app.daemon.endpoints.system.shared.ws.EchoMessage
import com.jetbrains.app.daemon.endpoints.system.shared.ws.UrlHandlingMessage
import com.jetbrains.app.daemon.uri.handler.shared.ProcessUriHandlerHolder
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import fleet.kernel.change
import fleet.kernel.useEntity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext

class DaemonSystemWsApiServerImpl(
  val context: CoroutineContext
) : DaemonSystemWsApiServer {
  override suspend fun echo(incoming: ReceiveChannel<EchoMessage>, outgoing: SendChannel<EchoMessage>) {
    // Loops until incoming is closed, and send suspends while outgoing is full, so a slow receiver
    // slows reading.
    for (m in incoming) {
      logger.debug { "Echoing $m" }
      outgoing.send(m)
    }
  }

  // Keeps a URL handler for the process registered until this call is cancelled.
  override suspend fun eventsHandleUri(
    processId: Long,
    outgoing: SendChannel<UrlHandlingMessage>
  ): Nothing = withContext(context) {
    logger.info("Registering URL handler sink for process $processId")

    try {
      val entity = change {
        ProcessUriHandlerHolder.register(processId) { uri ->
          logger.info("Forwarding URL $uri to process $processId")
          outgoing.send(UrlHandlingMessage(uri.toString()))
        }
      }

      useEntity(entity) {
        // Never returns normally, which matches the Nothing return type; cancellation unwinds
        // through useEntity and then finally.
        awaitCancellation()
      }
    }
    finally {
      logger.info("Unregistering URL handler sink for process $processId")
    }
  }
}
