/*
 * Reads request bodies as JSON and writes JSON responses through one shared codec, so both
 * directions use the same settings.
 */
package com.jetbrains.app.daemon.endpoints.runtime.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Unknown keys in input are skipped instead of failing; fields left at their defaults are still
 * written.
 */
val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

suspend fun <T> ApplicationCall.receiveJson(serializer: KSerializer<T>): T {
    val body = receiveText()
    return json.decodeFromString(serializer, body)
}

suspend fun <T> ApplicationCall.respondJson(
    status: HttpStatusCode = HttpStatusCode.OK,
    value: T,
    serializer: KSerializer<T>,
) =
    respondText(json.encodeToString(serializer, value), ContentType.Application.Json, status)
