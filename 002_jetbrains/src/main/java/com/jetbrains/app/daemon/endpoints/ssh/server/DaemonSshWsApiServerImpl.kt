/*
 * Serves one websocket session for an SSH connection handle by sending client prompt responses to
 * that handle's prompt handler and sending its prompt events and aggregated process events back.
 * Both directions run as sibling coroutines, so events suspends until both end, and a failure in
 * one cancels the other.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.server.ws.DaemonSshWsApiServer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

internal class DaemonSshWsApiServerImpl(
  private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
  private val sshProcessTracker: SshProcessTracker,) : DaemonSshWsApiServer {
  override suspend fun events(
    connectionHandle: String,
    incoming: ReceiveChannel<PromptResponse>,
    outgoing: SendChannel<SshEventMessage>,
  ) {
    val promptHandler = promptHandlerRegistry.get(connectionHandle)
    coroutineScope {
      launch {
        // This loop ends only when the incoming channel is closed.
        for (response in incoming) {
          promptHandler.processResponse(response)
        }
      }
      launch {
        val promptMessages = promptHandler.getSshEvents().map { SshEventMessage.PromptEventMessage(it) }
        val processMessages = sshProcessTracker.getAggregatedProcessEvents(connectionHandle).map { SshEventMessage.ProcessEventMessage(it) }
        // Messages go out in arrival order, interleaving both sources, and a suspended send pauses
        // collection of both flows.
        merge(processMessages, promptMessages).collect {
          outgoing.send(it)
        }
      }
    }
  }
}
