/*
 * Watches for OrgUsersInfoRequest entities and, for each one, exchanges the request's access token
 * for an org users info JWT, then stores the outcome on that request. The handler resolves the
 * issuer from the user's jcpConfig, reads the issuer's OAuth authorization server metadata to find
 * the endpoint, makes a bearer-authenticated GET and decodes the JSON body. On success it stores
 * an AccessToken whose expiry is derived from expiresIn; on any failure it stores a failed Result
 * and logs a warning.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.app.daemon.auth.oauth.expiresAt
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.app.oauth.oAuthAuthorizationServerMetadata
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

context(provider: HttpClientProvider)
internal fun CoroutineScope.handleOrgUsersInfoRequests() {
  launch(CoroutineName("authn-org-users-info-requests")) {
    val requests = each(OrgUsersInfoRequest)
    // Runs handleOrgUsersInfoRequest for each request entity the query yields.
    launchOnEach(requests) {
      handleOrgUsersInfoRequest(provider, it)
    }
  }
}

private suspend fun handleOrgUsersInfoRequest(httpClientProvider: HttpClientProvider, orgUsersInfoRequest: OrgUsersInfoRequest) {
  val requestId = orgUsersInfoRequest.eid

  debug(LOG) { "Org users info request '$requestId'" }

  try {
    val jcpConfig = orgUsersInfoRequest.user.jcpConfig
    val environment = jcpConfig.resolveEnvironment(httpClientProvider)
    val issuer = environment.issuer

    debug(LOG) { "Org users info request '$requestId', issuer='$issuer'" }

    val accessTokenValue = orgUsersInfoRequest.tokens.accessToken.value
    val response = orgUsersInfoJwt(httpClientProvider, issuer = issuer, accessToken = accessTokenValue)

    // expiresIn is read as seconds, so 3600 becomes a one-hour Duration passed to expiresAt.
    val accessToken = AccessToken(response.jwt, expiresAt(response.expiresIn.toDuration(DurationUnit.SECONDS)))

    orgUsersInfoRequest.setResult(Result.success(accessToken))

    info(LOG, "Org users info request '$requestId' succeeded, issuer='$issuer', expiresAt='${accessToken.expiresAt}'")
  } catch (e: Throwable) {
    // If the coroutine was cancelled, this throws CancellationException, so cancellation
    // propagates instead of being recorded as a failed request.
    currentCoroutineContext().ensureActive()
    orgUsersInfoRequest.setResult(Result.failure(e))
    warn(LOG, "Org users info request '$requestId' failed", e)
  }
}

private suspend fun orgUsersInfoJwt(httpClient: HttpClientProvider, issuer: String, accessToken: String): OrgUsersInfoResponse {
  // use closes the client from the provider once the exchange finishes, whether it returns or
  // throws.
  return httpClient().use { client ->
    val authorizationServerMetadata = client.oAuthAuthorizationServerMetadata(issuer)

    val orgUsersInfoEndpoint = authorizationServerMetadata.getOrgUserInfoJwtEndpoint()

    val response = client.get(orgUsersInfoEndpoint) {
      bearerAuth(accessToken)
    }

    // Any status other than 200, including other 2xx codes, becomes an OAuthException carrying the
    // status code and body text.
    if (response.status != HttpStatusCode.OK) {
      val body = response.bodyAsText()
      throw OAuthException(
        message = "Org Users Info request GET $orgUsersInfoEndpoint failed",
        httpResponseCode = response.status.value,
        httpResponseBody = body
      )
    }

    val body = response.bodyAsText()

    Json.decodeFromString(OrgUsersInfoResponse.serializer(), body)
  }
}
