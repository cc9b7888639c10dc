/*
 * Watches for org user token request entities and answers each one by exchanging the user's
 * refresh token for an access token scoped to another audience. One long-lived coroutine launches
 * a handler per request. The handler resolves the issuer from the user's configuration, runs the
 * exchange and stores either the token or the error on the entity through setResult. The exchange
 * sends the refresh token and an org users info JWT to the issuer as a "switch_audience" grant.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.requestOrgUsersInfoJwt
import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.app.daemon.auth.oauth.expiresAt
import com.jetbrains.app.daemon.auth.oauth.tokenRequest
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch

context(provider: HttpClientProvider)
fun CoroutineScope.handleOrgUserTokenRequests() {
  // The named coroutine lives as long as the receiving scope, so requests are handled only while
  // that scope is active.
  launch(CoroutineName("org-user-token-requests")) {
    OrgUserTokenRequest.each()
      .launchOnEach { request ->
        // The entity goes when its result is set, so a later request with the same info asks again.
        useEntity(request) { handleOrgUserTokenRequest(provider, request) }
      }
  }
}

private suspend fun handleOrgUserTokenRequest(provider: HttpClientProvider, request: OrgUserTokenRequest) {
  val id = request.eid
  val info = request.tokenInfo
  debug(LOG) { "Org user token request '${id}', audience='${info.audience}', scope='${info.scope}'" }
  try {
    val environment = request.user.jcpConfig.resolveEnvironment(provider)
    val issuer = environment.issuer
    debug(LOG) { "Org user token request '${id}', issuer: '${issuer}'" }
    val accessToken = requestOrgUserToken(provider, request, issuer)
    // The success value can be null when the user has no tokens, so callers must handle an empty
    // token as well as a failure.
    request.setResult(Result.success(accessToken))
    info(
      LOG,
      "Org user token request '${id}' succeeded, issuer='${issuer}', audience='${info.audience}', scope='${info.scope}', expiresAt='${accessToken?.expiresAt}'"
    )
  }
  catch (e: Throwable) {
    // Rethrows if the coroutine itself was cancelled
    currentCoroutineContext().ensureActive()
    // Storing the failure on the entity hands the error back to the requester instead of letting
    // it escape into the per-request coroutine.
    request.setResult(Result.failure(e))
    warn(LOG, "Org user token request '${id}' failed, audience='${info.audience}', scope='${info.scope}'", e)
  }
  finally {
    debug(LOG) { "Org user token request '${id}' done" }
  }
}

private suspend fun requestOrgUserToken(
  httpClient: HttpClientProvider,
  request: OrgUserTokenRequest,
  issuer: String,
): AccessToken? {
  val (user, orgId, workspaceId, audience, scope) = request.tokenInfo
  // Without stored tokens there is nothing to exchange, so the function returns null before any
  // network call.
  val tokens = user.tokens() ?: return null
  val orgsUserInfoJwt = requestOrgUsersInfoJwt(user, tokens)
  // The client is opened for this single exchange and closed by use when the block ends, even if
  // it throws.
  return httpClient().use { httpClient ->
    val parameters = mapOf(
      "refresh_token" to tokens.refreshToken,
      "orgs_user_info" to orgsUserInfoJwt,
      "org_id" to orgId,
      "workspace_id" to workspaceId,
      "audience" to audience,
    )
    httpClient.tokenRequest(
      issuer = issuer,
      grantType = "switch_audience",
      extraParameters = parameters,
      scope = scope
    ).let { response ->
      AccessToken(
        value = response.accessToken,
        expiresAt = expiresAt(response.expiresIn.toDuration(DurationUnit.SECONDS)),
      )
    }
  }
}
