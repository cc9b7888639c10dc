/*
 * Binds a DaemonTestWsApiServer to a Ktor route as three WebSocket endpoints under /test, each
 * pairing a path with serializers for its message types and handing the channels to the matching
 * interface method. The JvmName annotation sets the class name that Java callers see for this
 * file.
 */
@file:JvmName("DaemonTestWsApiServerKt")

package com.jetbrains.app.daemon.endpoints.test.server.ws

import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketIn
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.InSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import com.jetbrains.app.daemon.endpoints.test.shared.ws.TestClientStatus
import com.jetbrains.app.daemon.endpoints.test.shared.ws.TestServerStatus

import io.ktor.server.routing.Route

public fun installDaemonTestWsApi(route: Route, api: DaemonTestWsApiServer) {
      route.serverWebSocketOut("/test/server-status", OutSerializers(TestServerStatus.serializer())) { _, outgoing -> api.serverStatus(outgoing) }
      route.serverWebSocketIn("/test/client-status", InSerializers(TestClientStatus.serializer())) { _, incoming -> api.clientStatus(incoming) }
      // The serializers list the incoming client type first and the outgoing server type second,
      // the same order as the handler's channels.
      route.serverWebSocketInOut("/test/status", InOutSerializers(TestClientStatus.serializer(), TestServerStatus.serializer())) { _, incoming, outgoing -> api.status(incoming, outgoing) }
  }
