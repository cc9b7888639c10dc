/*
 * Binds the navigation API to Ktor routing: a POST route decodes an OpenUrlRequest from the JSON
 * body and passes it to the supplied server.
 */
@file:JvmName("DaemonNavigationApiServerKt")

package com.jetbrains.app.daemon.endpoints.navigation.server

import com.jetbrains.app.daemon.endpoints.navigation.shared.model.OpenUrlRequest
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

fun installDaemonNavigationApi(route: Route, api: DaemonNavigationApiServer) {
    route.post("/navigation/open/url") {
        val request = call.receiveJson(OpenUrlRequest.serializer())
        api.openUrl(request)
        // Reached only after openUrl returns normally, so the 200 status confirms that the handler
        // finished.
        call.respond(HttpStatusCode.OK)
    }
}
