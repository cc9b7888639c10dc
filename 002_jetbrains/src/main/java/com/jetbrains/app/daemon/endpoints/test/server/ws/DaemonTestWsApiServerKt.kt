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

/**
 * Registers three WebSocket paths on route, each handing its session channels to one api member.
 * The serializers fix which status type is decoded from or encoded to frames.
 */
public fun installDaemonTestWsApi(route: Route, api: DaemonTestWsApiServer): Unit {
      route.serverWebSocketOut("/test/server-status", OutSerializers(TestServerStatus.serializer())) { _, status -> api.serverStatus(status) }
      route.serverWebSocketIn("/test/client-status", InSerializers(TestClientStatus.serializer())) { _, status -> api.clientStatus(status) }
      // The incoming serializer comes first, matching the argument order of status.
      route.serverWebSocketInOut("/test/status", InOutSerializers(TestClientStatus.serializer(), TestServerStatus.serializer())) { _, clientStatus, serverStatus -> api.status(clientStatus, serverStatus) }
  }
