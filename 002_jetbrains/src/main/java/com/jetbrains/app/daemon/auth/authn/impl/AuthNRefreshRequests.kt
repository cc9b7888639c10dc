/*
 * Serves token-refresh requests: for each AuthNRefreshRequest entity, it resolves the user's
 * issuer over an HTTP client, trades the request's refresh token for new tokens, and records the
 * outcome on both the user and the request. An OAuth 400 or 401 clears the user's tokens and
 * resolves the request with null. Other errors resolve it as a failure. handleRefreshRequests
 * needs an HttpClientProvider in context.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.oauth.refresh
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.oauth.OAuthException
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

context(provider: HttpClientProvider)
fun CoroutineScope.handleRefreshRequests() {
  launch(CoroutineName("authn-refresh-requests")) {
    AuthNRefreshRequest.each().launchOnEach { request ->
      request.useEntity {
        handleAuthNRefreshRequest(provider, request)
      }
    }
  }
}

private suspend fun handleAuthNRefreshRequest(
  httpClient: HttpClientProvider,
  request: AuthNRefreshRequest,
) {
  val requestId = request.eid
  debug(LOG) { "Refresh request '$requestId'" }
  try {
    runCatching {
      // The client is closed by use once refresh returns, so it is never held open during the
      // kernel change below.
      val tokens = httpClient().use { client ->
        val jcpConfig = request.user.jcpConfig
        val environment = jcpConfig.resolveEnvironment(client)
        val issuer = environment.issuer

        debug(LOG) { "Refresh request '$requestId', issuer='$issuer'" }
        client.refresh(
          issuer = issuer,
          extraScopes = AUTH_SCOPES,
          refreshToken = request.refreshToken
        )
      }
      // Tokens are stored on the user before setResult, so a caller woken by the result already
      // sees them on the user.
      change {
        request.user.setTokens(this, tokens)
      }
      request.setResult(Result.success(tokens))
      info(LOG, "Refresh request '$requestId' succeeded, expiresAt='${tokens.accessToken.expiresAt}'")
    }.onFailure { t ->
      when {
        // A rejected refresh token is read as a logged-out user, so the request resolves
        // successfully with null rather than failing.
        t is OAuthException && (
          t.httpResponseCode == HttpStatusCode.BadRequest.value ||
          t.httpResponseCode == HttpStatusCode.Unauthorized.value
        ) -> {
          change {
            request.user.setTokens(this, null)
          }
          request.setResult(Result.success(null))
          info(LOG, "Refresh request '$requestId' completed with '${t.httpResponseCode}', assuming user not logged in")
        }
        t is OAuthException -> {
          request.setResult(Result.failure(t))
          warn(LOG, "Refresh request '$requestId' failed", t)
        }
        else -> {
          // runCatching also catches CancellationException, and ensureActive rethrows it, so a
          // cancelled refresh is not recorded as a failed result.
          currentCoroutineContext().ensureActive()
          request.setResult(Result.failure(t))
          warn(LOG, "Refresh request '$requestId' failed", t)
        }
      }
    }
  }
  finally {
    debug(LOG) { "Refresh request '$requestId' done" }
  }
}
