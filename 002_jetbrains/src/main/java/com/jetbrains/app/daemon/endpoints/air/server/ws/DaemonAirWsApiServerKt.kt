/*
 * Binds a DaemonAirWsApiServer implementation to the "/air/local-tools" WebSocket route, where
 * each List<Tool> sent on the outgoing channel is encoded with a list serializer built from Tool's
 * serializer.
 */
@file:JvmName("DaemonAirWsApiServerKt")

package com.jetbrains.app.daemon.endpoints.air.server.ws

import com.jetbrains.app.daemon.endpoints.air.shared.ws.Tool
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import io.ktor.server.routing.Route
import kotlinx.serialization.builtins.ListSerializer

/**
 * Mounts the `DaemonAirWs` API on a route.
 */
fun Route.installDaemonAirWsApi(api: DaemonAirWsApiServer) {
  // The handler's first argument is ignored, so only the outgoing channel reaches the
  // implementation.
  serverWebSocketOut<List<Tool>>(
    path = "/air/local-tools",
    serializers = OutSerializers(ListSerializer(Tool.serializer())),
  ) { _, outgoing ->
    api.localTools(outgoing)
  }
}
