/*
 * Builds a well-known URL from an issuer and fetches it as a JSON object, turning any status other
 * than 200 into an OAuthException that carries the status and the body.
 */
package com.jetbrains.app.oauth

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

suspend fun HttpClient.getWellKnown(url: Url, wellKnownName: String): JsonObject {
  val wellKnownUrl = wellKnownUrl(url, wellKnownName)
  val response = get(wellKnownUrl)
  val responseText = response.bodyAsText()

  if (response.status != HttpStatusCode.OK) {
    throw OAuthException("Well known request GET $wellKnownUrl failed", null, response.status.value, responseText)
  }

  return Json.decodeFromString<JsonObject>(responseText)
}

fun wellKnownUrl(url: Url, wellKnownName: String): Url =
  URLBuilder(url)
    .apply { path(".well-known", wellKnownName, *url.segments.toTypedArray()) }
    .build()
