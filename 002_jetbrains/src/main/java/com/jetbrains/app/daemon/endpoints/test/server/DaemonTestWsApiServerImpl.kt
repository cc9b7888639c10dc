/*
 * Serves the daemon's test WebSocket API over coroutine channels, greeting each caller with its
 * version and the current process id. serverStatus sends only that greeting and a fixed running
 * message. clientStatus prints each incoming status and sends nothing back. status greets first,
 * then answers each client status in turn until a disconnect arrives or the incoming channel
 * closes.
 */
package com.jetbrains.app.daemon.endpoints.test.server

import com.jetbrains.app.daemon.endpoints.test.server.ws.DaemonTestWsApiServer
import com.jetbrains.app.daemon.endpoints.test.shared.ws.TestClientStatus
import com.jetbrains.app.daemon.endpoints.test.shared.ws.TestServerStatus
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlin.system.exitProcess

internal class DaemonTestWsApiServerImpl(
    private val version: String,
) : DaemonTestWsApiServer {
    override suspend fun serverStatus(outgoing: SendChannel<TestServerStatus>) {
        val pid = ProcessHandle.current().pid()
        outgoing.send(TestServerStatus.ServerConnected(version, pid))
        outgoing.send(TestServerStatus.TestServerStatusMessage("running"))
    }

    override suspend fun clientStatus(incoming: ReceiveChannel<TestClientStatus>) {
        // Suspends until the incoming channel is closed.
        for (status in incoming) {
            println("Received client status: $status")
        }
    }

    override suspend fun status(
        incoming: ReceiveChannel<TestClientStatus>,
        outgoing: SendChannel<TestServerStatus>,
    ) {
        val pid = ProcessHandle.current().pid()
        outgoing.send(TestServerStatus.ServerConnected(version, pid))

        for (clientStatus in incoming) {
            println("Received client status: $clientStatus")
            when (clientStatus) {
                is TestClientStatus.ClientConnected ->
                    outgoing.send(TestServerStatus.TestServerStatusMessage("client connected: ${clientStatus.clientId}"))
                is TestClientStatus.TestClientStatusMessage ->
                    if (clientStatus.status == "die") {
                        Logger.info("Complying with the request to die")
                        // Ends the whole process with status 666, not just this connection.
                        exitProcess(666)
                    } else if (clientStatus.status == "throw") {
                        // The exception leaves the loop and propagates to whatever called status.
                        throw IllegalStateException("Complying with the request to throw")
                    } else {
                        outgoing.send(TestServerStatus.TestServerStatusMessage("acknowledged: ${clientStatus.status}"))
                    }
                is TestClientStatus.ClientDisconnected -> {
                    outgoing.send(TestServerStatus.TestServerStatusMessage("client disconnected: ${clientStatus.reason}"))
                    // Stops reading after acknowledging the disconnect, so status returns even if
                    // the channel is still open.
                    break
                }
            }
        }
    }
}
