/*
 * Mounts a DaemonSshWsApiServer on a Ktor route as a WebSocket endpoint. Incoming frames are
 * decoded as PromptResponse and outgoing ones are encoded as SshEventMessage. Both channels are
 * then handed to the api's events together with the connection handle taken from the path.
 */
@file:JvmName("DaemonSshWsApiServerKt")

package com.jetbrains.app.daemon.endpoints.ssh.server.ws

import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage

import io.ktor.server.routing.Route

fun Route.installDaemonSshWsApi(api: DaemonSshWsApiServer) {
    // The {connectionHandle} segment in this path is the parameter that requiredParameter reads
    // inside the handler.
    serverWebSocketInOut(
        path = "/ssh/events/{connectionHandle}",
        serializers = InOutSerializers(
            incomingSerializer = PromptResponse.serializer(),
            outgoingSerializer = SshEventMessage.serializer()
        )
    ) { call, incoming, outgoing ->
        val connectionHandle = call.requiredParameter("connectionHandle")
        api.events(
            connectionHandle,
            incoming,
            outgoing
        )
    }
}
