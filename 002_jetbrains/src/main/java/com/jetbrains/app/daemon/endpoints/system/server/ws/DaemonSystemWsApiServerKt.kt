/*
 * Mounts a DaemonSystemWsApiServer implementation on a Ktor Route by binding each handler to a
 * WebSocket path with its message serializers. The route helpers supply the channels, and the
 * handler reads from or writes to them.
 */
@file:JvmName("DaemonSystemWsApiServerKt")

package com.jetbrains.app.daemon.endpoints.system.server.ws

import com.jetbrains.app.daemon.endpoints.runtime.server.requiredLongParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketInOut
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import com.jetbrains.app.daemon.endpoints.system.shared.ws.EchoMessage
import com.jetbrains.app.daemon.endpoints.system.shared.ws.UrlHandlingMessage

import io.ktor.server.routing.Route

public fun Route.installDaemonSystemWsApi(api: DaemonSystemWsApiServer) {
      // The same EchoMessage serializer is used for both directions, so echo can send back what it
      // reads. The call argument is ignored.
      serverWebSocketInOut("/system/echo", InOutSerializers(EchoMessage.serializer(), EchoMessage.serializer())) { _, incoming, outgoing ->
          api.echo(incoming, outgoing)
        }
        serverWebSocketOut("/system/events/handleUri/{processId}", OutSerializers(UrlHandlingMessage.serializer())) { call, outgoing ->
          val processId = call.requiredLongParameter("processId")
          api.eventsHandleUri(processId, outgoing)
        }
}
