/*
 * Exposes a DaemonSystemApiServer over HTTP by adding four routes under the given Ktor route. POST
 * handlers decode a JSON body, pass it to the api and reply with an empty 200. GET handlers encode
 * the api's result as JSON.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.daemon.endpoints.system.shared.model.JetBrainsAppDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.LoggerLevels
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.response.respond

/**
 * Paths are added as children of route, so they nest under any prefix it already has.
 */
fun installDaemonSystemApi(route: Route, api: DaemonSystemApiServer) {

    route.post("/app/discover") {
        val request = call.receiveJson(JetBrainsAppDiscoveryRequest.serializer())
        // The 200 reply is sent only after appDiscover returns, so a throw here or in decoding
        // skips it.
        api.appDiscover(request)
        call.respond(HttpStatusCode.OK)
    }

    route.get("/system/logger/levels") {
        val ret = api.getLoggerLevels()
        // status is left at its default
        call.respondJson(value = ret, serializer = LoggerLevels.serializer())
    }

    // This shares its path with the GET above, and Ktor picks the handler by HTTP method.
    route.post("/system/logger/levels") {
        val request = call.receiveJson(LoggerLevels.serializer())
        api.setLoggerLevels(request)
        call.respond(HttpStatusCode.OK)
    }

    route.get("/status") {
        val ret = api.status()
        call.respondJson(value = ret, serializer = StatusResponse.serializer())
    }
}
