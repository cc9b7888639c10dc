/*
 * Binds three POST routes under /internal to a DaemonInternalApiServer. Each route decodes the
 * JSON body with the request type's serializer, awaits the handler, then replies 200; only
 * sshAskpass sends a body, as plain text.
 */
@file:JvmName("DaemonInternalApiServerKt")

package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.system.shared.model.HandleUriRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.SshAskpassRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

/**
 * Called on a Ktor Route; the same api instance serves every request on these routes.
 */
fun Route.installDaemonInternalApi(api: DaemonInternalApiServer) {
    post("/internal/handleUri") {
        val request: HandleUriRequest = call.receiveJson(HandleUriRequest.serializer())
        api.handleUri(request)
        // OK is sent only after the handler returns; an exception from decoding or from the
        // handler means this line never runs.
        call.respond(HttpStatusCode.OK)
    }
    post("/internal/shutdown") {
        val request: ShutdownRequest = call.receiveJson(ShutdownRequest.serializer())
        api.shutdown(request)
        call.respond(HttpStatusCode.OK)
    }
    post("/internal/sshAskpass") {
        val request: SshAskpassRequest = call.receiveJson(SshAskpassRequest.serializer())
        val ret: String = api.sshAskpass(request)
        call.respondText(ret, ContentType.Text.Plain, HttpStatusCode.OK)
    }
}
