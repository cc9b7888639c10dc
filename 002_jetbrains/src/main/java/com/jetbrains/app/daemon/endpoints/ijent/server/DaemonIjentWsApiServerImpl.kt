/*
 * Streams a session's deployment status to a client. Each non-terminal status from the registry's
 * tracker flow is converted with toApi and sent to the outgoing channel, then the first terminal
 * status is sent as the final message.
 */
package com.jetbrains.app.daemon.endpoints.ijent.server

import com.jetbrains.app.daemon.endpoints.ijent.server.ws.DaemonIjentWsApiServer
import com.jetbrains.app.daemon.endpoints.ijent.shared.ws.IjentDeploymentStatus
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentTrackerRegistry
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile

internal class DaemonIjentWsApiServerImpl : DaemonIjentWsApiServer {
    override suspend fun status(sessionId: String, outgoing: SendChannel<IjentDeploymentStatus>) {
        val tracker = IjentDeploymentTrackerRegistry.getStatusFlow(sessionId)
        // Collection ends as soon as a terminal status arrives, and each send suspends while the
        // channel cannot accept more.
        tracker.statusFlow
            .takeWhile { status -> !status.isTerminal }
            .collect { status -> outgoing.send(status.toApi()) }

        // takeWhile drops the terminal status, so it is sent separately
        val statusModel = tracker.statusFlow.first { it.isTerminal }
        outgoing.send(statusModel.toApi())
    }
}
