/*
 * Connects each streaming operation to a WebSocket route. Two routes pass a serializer pair for
 * incoming and outgoing messages, and one passes only an outgoing serializer. Path placeholders
 * are read by name and passed to the implementation, which then takes over the channels.
 */
@file:JvmName("DaemonRemDevWsApiServerKt")

package com.jetbrains.app.daemon.endpoints.remDev.server.ws

import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.ClientToDaemonMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.DaemonToClientMessage
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.InternalFrontendDownloadEvent
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.ws.RemDevPrepareAndLaunchIdeResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers

import io.ktor.server.routing.Route

public fun Route.installDaemonRemDevWsApi(api: DaemonRemDevWsApiServer) {
  // The name given to requiredParameter must match the braced placeholder in this path for its
  // value to be found.
  serverWebSocketInOut("/rem-dev/client-connection/{clientSessionId}", InOutSerializers(ClientToDaemonMessage.serializer(), DaemonToClientMessage.serializer())) { call, incoming, outgoing ->
    val clientSessionId = call.requiredParameter("clientSessionId")
    api.clientConnection(clientSessionId, incoming, outgoing)
  }
  // The call argument is ignored because this path has no placeholders to read.
  serverWebSocketInOut("/rem-dev/prepare-and-launch-ide", InOutSerializers(RemDevPrepareAndLaunchIdeRequest.serializer(), RemDevPrepareAndLaunchIdeResponse.serializer())) { _, incoming, outgoing ->
    api.prepareAndLaunchIde(incoming, outgoing)
  }
  // Only an output serializer is given, so this route sends events and reads no typed messages
  // from the client.
  serverWebSocketOut("/rem-dev/internal/frontend-download/{buildNumber}", OutSerializers(InternalFrontendDownloadEvent.serializer())) { call, outgoing ->
    val buildNumber = call.requiredParameter("buildNumber")
    api.internalFrontendDownload(buildNumber, outgoing)
  }
}
