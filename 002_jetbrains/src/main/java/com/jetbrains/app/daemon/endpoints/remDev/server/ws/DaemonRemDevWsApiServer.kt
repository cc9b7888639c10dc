/*
 * Describes the streaming remote-development operations that a server implementation supplies.
 * Each one takes channels, so the message exchange runs inside the implementation rather than as a
 * single request and reply.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server.ws

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

public interface DaemonRemDevWsApiServer {
  /**
   * Gets a session identifier together with a two-way channel pair.
   */
  public suspend fun clientConnection(
    clientSessionId: String,
    incoming: ReceiveChannel<ClientToDaemonMessage>,
    outgoing: SendChannel<DaemonToClientMessage>,
  )

  /**
   * This is the only operation here that takes no identifying argument.
   */
  public suspend fun prepareAndLaunchIde(
    incoming: ReceiveChannel<RemDevPrepareAndLaunchIdeRequest>,
    outgoing: SendChannel<RemDevPrepareAndLaunchIdeResponse>,
  )

  /**
   * Send-only: it gets a build number and an outgoing event channel, but no incoming channel.
   */
  public suspend fun internalFrontendDownload(
    buildNumber: String,
    outgoing: SendChannel<InternalFrontendDownloadEvent>,
  )
}
