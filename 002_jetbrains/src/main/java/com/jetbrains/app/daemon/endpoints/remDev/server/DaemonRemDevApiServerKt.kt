/*
 * Binds the deploy-agent operation to an HTTP POST route. The route reads a JSON request body,
 * passes it to the supplied implementation and writes the result back as JSON.
 */
@file:JvmName("DaemonRemDevApiServerKt")

package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

public fun Route.installDaemonRemDevApi(api: DaemonRemDevApiServer) {
  // The path is registered under the receiver route, so the full URL depends on where this
  // extension is called.
  post("/remDev/internal/deployAgent") {
    val request = call.receiveJson(AgentDeployRequest.serializer())
    val ret = api.deployAgent(request)
    // the leading parameter of respondJson keeps its default
    call.respondJson(value = ret, serializer = AgentDeployResponse.serializer())
  }
}
