/*
 * Watches for GlobalUserTokenRequest entities and, for each one, launches a coroutine that gets an
 * access token for the request's audience and scope. That coroutine writes the outcome back onto
 * the request through setResult. Handling first resolves the issuer from the user's configuration.
 * It then trades the user's stored refresh token for a new token using a "switch_audience" grant.
 * A user with no stored tokens ends with a successful null result.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.app.daemon.auth.oauth.expiresAt
import com.jetbrains.app.daemon.auth.oauth.tokenRequest
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

context(httpClient: HttpClientProvider)
fun CoroutineScope.handleGlobalUserTokenRequests() {
  launch(CoroutineName("global-user-token-requests")) {
    GlobalUserTokenRequest.each().launchOnEach { request ->
      useEntity(request) {
        handleGlobalUserTokenRequest(httpClient, request)
      }
    }
  }
}

internal suspend fun handleGlobalUserTokenRequest(
  httpClient: HttpClientProvider,
  request: GlobalUserTokenRequest,
) {
  val tokenInfo = request.tokenInfo
  debug(LOG) { "Global user token request '${request.eid}', audience='${tokenInfo.audience}', scope='${tokenInfo.scope}'" }
  try {
    val issuer = request.user.jcpConfig.resolveEnvironment(httpClient).issuer
    debug(LOG) { "Global user token request '${request.eid}' issuer: '$issuer'" }
    val token = requestGlobalUserToken(httpClient, request, issuer)
    // A null token, meaning the user has no stored tokens, still counts as success.
    request.setResult(Result.success(token))
    info(LOG,
         "Global user token request '${request.eid}' succeeded, issuer='$issuer', audience='${tokenInfo.audience}', scope='${tokenInfo.scope}', expiresAt='${token?.expiresAt}'")
  }
  catch (t: Throwable) {
    // If the coroutine was cancelled, this rethrows, so cancellation is never recorded as a failed
    // result.
    currentCoroutineContext().ensureActive()
    request.setResult(Result.failure(t))
    warn(LOG,
         "Global user token request '${request.eid}' failed, audience='${tokenInfo.audience}', scope='${tokenInfo.scope}'",
         t)
  }
  finally {
    debug(LOG) { "Global user token request '${request.eid}' done" }
  }
}

private suspend fun requestGlobalUserToken(
  httpClient: HttpClientProvider,
  request: GlobalUserTokenRequest,
  issuer: String,
): AccessToken? {
  val (user, audience, scope) = request.tokenInfo
  // With no stored tokens there is no refresh token to send, so the server is not called.
  val tokens = user.tokens() ?: return null
  val response = httpClient().use { client ->
    client.tokenRequest(
      issuer = issuer,
      grantType = "switch_audience",
      extraParameters = mapOf(
        "refresh_token" to tokens.refreshToken,
        "audience" to audience,
      ),
      scope = scope,
    )
  }
  // The response gives a lifetime in seconds, so expiresIn 3600 becomes expiresAt(3600.seconds).
  return AccessToken(
    value = response.accessToken,
    expiresAt = expiresAt(response.expiresIn.seconds),
  )
}
