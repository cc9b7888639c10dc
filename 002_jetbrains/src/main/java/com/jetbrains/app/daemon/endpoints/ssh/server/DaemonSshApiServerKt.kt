/*
 * Binds a DaemonSshApiServer implementation to Ktor, with one POST handler per operation under
 * /ssh/ relative to the given route. Each handler does the same three steps in order: read the
 * body with that operation's request serializer, await the suspending API call, then write the
 * result with the matching response serializer. The handlers share no state; any state lives in
 * the api object. The JvmName annotation fixes the facade class name that Java callers see for
 * this top-level function.
 */
@file:JvmName("DaemonSshApiServerKt")

package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse

import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Only registers handlers and returns; each handler body runs later, once per matching request.
 */
public fun installDaemonSshApi(route: Route, api: DaemonSshApiServer) {
    route.post("/ssh/closeInput") {
        // The body is decoded before the api is called, so closeInput is only reached with a
        // parsed request.
        val request = call.receiveJson(CloseInputRequest.serializer())
        val response = api.closeInput(request)
        call.respondJson(value = response, serializer = CloseInputResponse.serializer())
    }
    route.post("/ssh/connect") {
        val request = call.receiveJson(ConnectRequest.serializer())
        val response = api.connect(request)
        call.respondJson(value = response, serializer = ConnectResponse.serializer())
    }
    // Clients must use /ssh/execute; the path does not follow the method name executeCommand.
    route.post("/ssh/execute") {
        val request = call.receiveJson(ExecuteCommandRequest.serializer())
        val response = api.executeCommand(request)
        call.respondJson(value = response, serializer = ExecuteCommandResponse.serializer())
    }
    route.post("/ssh/setCommandKeepAlive") {
        val request = call.receiveJson(SetCommandKeepAliveRequest.serializer())
        val response = api.setCommandKeepAlive(request)
        call.respondJson(value = response, serializer = SetCommandKeepAliveResponse.serializer())
    }
    route.post("/ssh/terminate") {
        val request = call.receiveJson(TerminateCommandRequest.serializer())
        val response = api.terminateCommand(request)
        // The reply is written only after terminateCommand returns; if it throws, no line here
        // writes a response.
        call.respondJson(value = response, serializer = TerminateCommandResponse.serializer())
    }
}
