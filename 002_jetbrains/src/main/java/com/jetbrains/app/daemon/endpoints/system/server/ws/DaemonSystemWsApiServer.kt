/*
 * Declares the server-side handlers for two WebSocket endpoints, one two-way and one send-only.
 */
package com.jetbrains.app.daemon.endpoints.system.server.ws

import com.jetbrains.app.daemon.endpoints.system.shared.ws.EchoMessage
import com.jetbrains.app.daemon.endpoints.system.shared.ws.UrlHandlingMessage

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

interface DaemonSystemWsApiServer {
  suspend fun echo(incoming: ReceiveChannel<EchoMessage>, outgoing: SendChannel<EchoMessage>)
  /**
   * It gets no incoming channel, so it can only push messages for the given processId.
   */
  suspend fun eventsHandleUri(processId: Long, outgoing: SendChannel<UrlHandlingMessage>)
}
