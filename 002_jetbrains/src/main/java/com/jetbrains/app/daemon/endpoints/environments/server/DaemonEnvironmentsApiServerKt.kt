/*
 * Binds two GET routes on the given route to a DaemonEnvironmentsApiServer: each request awaits
 * the matching suspend method, then hands the whole list and its list serializer to respondJson.
 */
@file:JvmName("DaemonEnvironmentsApiServerKt")

package com.jetbrains.app.daemon.endpoints.environments.server

import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson

import io.ktor.server.routing.Route
import io.ktor.server.routing.get

import kotlinx.serialization.builtins.ListSerializer

/** Registers the environment listing endpoints on [route], answering as JSON. */
public fun installDaemonEnvironmentsApi(route: Route, api: DaemonEnvironmentsApiServer) {
  route.get("/environments") {
    val ret = api.listEnvironments()
    call.respondJson(value = ret, serializer = ListSerializer(Environment.serializer()))
  }

  // Ktor matches path segments exactly, so this is its own route rather than part of
  // /environments; both paths sit under whatever prefix route carries.
  route.get("/environments/providers") {
    val ret = api.listProviders()
    call.respondJson(value = ret, serializer = ListSerializer(Provider.serializer()))
  }
}
