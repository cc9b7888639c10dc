/*
 * Declares the server-side contract for pushing lists of local tools through a caller-supplied
 * send channel.
 */
package com.jetbrains.app.daemon.endpoints.air.server.ws

import com.jetbrains.app.daemon.endpoints.air.shared.ws.Tool
import kotlinx.coroutines.channels.SendChannel

interface DaemonAirWsApiServer {
  suspend fun localTools(outgoing: SendChannel<List<Tool>>)
}
