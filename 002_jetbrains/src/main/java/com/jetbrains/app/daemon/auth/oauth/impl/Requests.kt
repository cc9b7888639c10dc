package com.jetbrains.app.daemon.auth.oauth.impl

import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.app.daemon.auth.oauth.clientId
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jwt.SignedJWT
import com.nimbusds.oauth2.sdk.http.HTTPRequest
import com.nimbusds.oauth2.sdk.id.Issuer
import com.nimbusds.oauth2.sdk.token.BearerAccessToken
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet
import com.nimbusds.openid.connect.sdk.validators.AccessTokenValidator
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.net.URI

/** Sends a request made by the OAuth library; an answer other than 2xx throws [OAuthException] with its status and body. */
internal suspend fun HttpClient.requestWithKtorNoResponseBody(request: HTTPRequest): String {
  val response = request(request.url.toString()) {
    method = HttpMethod.parse(request.method.name)
    for ((name, values) in request.headerMap) {
      values.forEach { header(name, it) }
    }
    request.body?.let { setBody(it) }
  }
  val body = response.bodyAsText()
  if (!response.status.isSuccess()) {
    throw OAuthException("${request.method} ${request.url} failed", null, response.status.value, body)
  }
  return body
}

/** As [requestWithKtorNoResponseBody], for an answer that is a JSON object. */
internal suspend fun HttpClient.requestWithKtor(request: HTTPRequest): JsonObject =
  Json.parseToJsonElement(requestWithKtorNoResponseBody(request)).jsonObject

/**
 * Checks the ID token's signature against the issuer's keys ([OAuthAuthorizationServerMetadata.jwksUri]),
 * with an algorithm the issuer announces, and its issuer, audience and times.
 */
internal fun validateIdToken(client: HttpClient, metadata: OAuthAuthorizationServerMetadata, jwt: SignedJWT): IDTokenClaimsSet {
  val alg = jwt.header.algorithm
  if (alg.name !in metadata.idTokenSigningAlgValuesSupported) {
    throw OAuthException("ID token algorithm '$alg' is not announced by '${metadata.issuer}'")
  }
  val validator = IDTokenValidator(Issuer(metadata.issuer), clientId, alg, URI(metadata.jwksUri).toURL(), KtorClientResourceRetriever(client))
  return try {
    validator.validate(jwt, null)
  }
  catch (e: Exception) {
    throw OAuthException("Invalid ID token", e)
  }
}

/** The ID token's `at_hash` must match the access token. */
internal fun validateAccessTokenHash(accessToken: String, alg: JWSAlgorithm, hash: AccessTokenHash?) {
  if (hash == null) throw OAuthException("ID token has no 'at_hash'")
  try {
    AccessTokenValidator.validate(BearerAccessToken(accessToken), alg, hash)
  }
  catch (e: Exception) {
    throw OAuthException("Access token does not match the ID token's 'at_hash'", e)
  }
}

internal fun toKotlinJson(claims: IDTokenClaimsSet): JsonObject = Json.parseToJsonElement(claims.toJSONString()).jsonObject
