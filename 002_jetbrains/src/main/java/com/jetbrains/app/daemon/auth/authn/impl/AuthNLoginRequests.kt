/*
 * Runs an OAuth login for each AuthNLoginRequest entity and reports the outcome on that request.
 * handleLoginRequests starts one named coroutine that launches handleAuthNLoginRequest for each
 * matching request, wrapped in useEntity. The handler resolves the issuer from the user's
 * configuration, authorizes through a local HTTP callback started via the URI launcher, saves the
 * tokens on the user, and then sets the request's result.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.oauth.authorize
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

context(provider: HttpClientProvider)
fun CoroutineScope.handleLoginRequests(
  uriLauncher: SystemUriLauncher,
) {
  // The context parameter is copied into a local value so the private handler can receive it as an
  // ordinary argument.
  val httpClientProvider = provider
  launch(CoroutineName("authn-login-requests")) {
    launchOnEach(each(AuthNLoginRequest)) { request ->
      useEntity(request) {
        handleAuthNLoginRequest(httpClientProvider, uriLauncher, request)
      }
    }
  }
}

private suspend fun handleAuthNLoginRequest(
  httpClientProvider: HttpClientProvider,
  uriLauncher: SystemUriLauncher,
  request: AuthNLoginRequest,
) {
  val requestId = request.eid
  debug(LOG) { "Login request '$requestId'" }
  try {
    // `use` closes the HTTP client once authorization returns or throws, before any tokens are
    // saved.
    val oidcTokens = httpClientProvider().use { httpClient ->
      val environment = request.user.jcpConfig.resolveEnvironment(httpClient)
      val issuer = environment.issuer
      debug(LOG) { "Login request '$requestId', issuer='$issuer'" }
      httpClient.authorize(
        issuer = issuer,
        extraScopes = AUTH_SCOPES,
        callbackFactory = { state -> createLocalHttpCallback(uriLauncher, state) }
      )
    }
    // The tokens are written to the user before the result is set, so a reader of the result
    // already sees the updated user.
    change {
      request.user.setTokens(this, oidcTokens)
    }
    request.setResult(Result.success(oidcTokens))
    info(LOG, "Login request '${requestId}' succeeded, expiresAt='${oidcTokens.accessToken.expiresAt}'")
  }
  catch (t: Throwable) {
    // rethrow if the coroutine itself was cancelled
    currentCoroutineContext().ensureActive()
    // This runs only while the coroutine is still active, so a cancelled request gets no failure
    // result.
    request.setResult(Result.failure(t))
    warn(LOG, "Login request '${requestId}' failed", t)
  }
  finally {
    debug(LOG) { "Login request '$requestId' done" }
  }
}
