/*
 * Defines the server side of a per-connection SSH event stream, which takes prompt responses in
 * and sends event messages out.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server.ws

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

interface DaemonSshWsApiServer {
    suspend fun events(
        connectionHandle: String,
        incoming: ReceiveChannel<PromptResponse>,
        outgoing: SendChannel<SshEventMessage>
    )
}
