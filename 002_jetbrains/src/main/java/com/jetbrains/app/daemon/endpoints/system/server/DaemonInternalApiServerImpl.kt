/*
 * Answers the daemon's internal API calls by handing each request to something else: URIs go to
 * handleJetBrainsUri together with the daemon config, and SSH askpass prompts go to the
 * AskpassHandler for the given session. A shutdown request completes the CompletableDeferred
 * passed in, so whoever holds that deferred receives the reason.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.config.DaemonConfig
import com.jetbrains.app.daemon.endpoints.system.shared.model.HandleUriRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.SshAskpassRequest
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.uri.handler.handleJetBrainsUri
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.CompletableDeferred

private val LOG = Logger.tag("DaemonInternalApi")

internal class DaemonInternalApiServerImpl(
  private val askpassHandler: AskpassHandler,
  private val processShutdownSignal: CompletableDeferred<String>,
  private val config: DaemonConfig,
) : DaemonInternalApiServer {

  override suspend fun handleUri(request: HandleUriRequest) {
    handleJetBrainsUri(
      uriString = request.uri,
      config = config,
    )
  }

  // A null answer from the askpass handler is turned into an empty string, so the caller always
  // gets a String.
  override suspend fun sshAskpass(request: SshAskpassRequest): String =
    askpassHandler.handleAskpass(
      sessionId = request.sessionId,
      askpass = request.prompt,
    ) ?: ""

  override suspend fun shutdown(request: ShutdownRequest) {
    LOG.info("Shutdown requested: reason='${request.reason}', requesterProcessToken=${request.requesterProcessToken}")
    // A deferred completes only once, so a later shutdown request is still logged but its reason
    // is dropped.
    processShutdownSignal.complete(request.reason)
  }
}
