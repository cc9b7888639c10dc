/*
 * Binds the DaemonIntellijApiServer methods to HTTP routes under the given route. Each POST
 * decodes its JSON body with the request type's serializer and calls the matching method. Every
 * route except discovery writes the result back as JSON.
 */
@file:JvmName("DaemonIntellijApiServerKt")

package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijIdeDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertResponse
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspacesBatchUpsertResponse
import com.jetbrains.app.daemon.endpoints.runtime.server.receiveJson
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post

import kotlinx.serialization.builtins.ListSerializer

/** Registers the `/intellij` routes relative to the given route. */
fun installDaemonIntellijApi(route: Route, api: DaemonIntellijApiServer) {
  route.post("/intellij/discover") {
    api.intellijDiscover(call.receiveJson(IntellijIdeDiscoveryRequest.serializer()))
    // Discovery returns nothing, so the answer is a bare 200 with no body.
    call.respond(HttpStatusCode.OK)
  }

  // Repeated `id` parameters filter the list; without any, every workspace is listed.
  route.get("/intellij/workspaces") {
    // getAll gives null when no id parameter is present, and the api treats that as listing every
    // workspace; ?id=a&id=b gives both ids.
    val ret = api.listWorkspaces(call.request.queryParameters.getAll("id"))
    call.respondJson(value = ret, serializer = ListSerializer(IntellijWorkspace.serializer()))
  }

  route.post("/intellij/workspaces") {
    // The same path takes GET for listing and POST for upserting; routing tells them apart by
    // method.
    val ret = api.batchUpsertWorkspaces(call.receiveJson(IntellijWorkspacesBatchUpsertRequest.serializer()))
    call.respondJson(value = ret, serializer = IntellijWorkspacesBatchUpsertResponse.serializer())
  }

  route.post("/intellij/open-methods") {
    val ret = api.upsertOpenMethod(call.receiveJson(IntellijOpenMethodUpsertRequest.serializer()))
    call.respondJson(value = ret, serializer = IntellijOpenMethodUpsertResponse.serializer())
  }
}
