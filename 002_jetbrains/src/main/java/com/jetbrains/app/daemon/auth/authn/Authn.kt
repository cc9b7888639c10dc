/*
 * Signs the current user out and obtains derived tokens for that user. On logout, one change
 * transaction reads the user's tokens and cached issuer, deletes the user entity and returns a
 * snapshot. Remote revocation then runs from that snapshot outside the transaction, under
 * NonCancellable. The token helpers build request info from the current user and either persist a
 * request entity or call performRequest.
 */
package com.jetbrains.app.daemon.auth.authn

import com.jetbrains.app.daemon.auth.authn.impl.GlobalUserTokenInfo
import com.jetbrains.app.daemon.auth.authn.impl.GlobalUserTokenRequest
import com.jetbrains.app.daemon.auth.authn.impl.LOG
import com.jetbrains.app.daemon.auth.authn.impl.OrgUserTokenInfo
import com.jetbrains.app.daemon.auth.authn.impl.OrgUserTokenRequest
import com.jetbrains.app.daemon.auth.authn.impl.OrgUsersInfoRequest
import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.app.daemon.auth.oauth.isExpired
import com.jetbrains.app.daemon.auth.oauth.revokeAccessToken
import com.jetbrains.app.daemon.auth.oauth.revokeRefreshToken
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.app.oauth.oAuthAuthorizationServerMetadata
import com.jetbrains.rhizomedb.ChangeScope
import fleet.kernel.change
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

/**
 * If preloading takes longer than this, withTimeoutOrNull returns null and logout carries on with
 * the deletion.
 */
private val TOKEN_PRELOAD_TIMEOUT = 5.seconds

internal fun OidcTokens.asAccountInfo(): AuthNUserInfo {
  return AuthNUserInfo(idTokenClaims)
}

/**
 * Yields null whenever currentTokens() returns null for the user.
 */
internal suspend fun currentUserInfo(): AuthNUserInfo? {
  return AuthNUser.withUser {
    it.currentTokens()?.asAccountInfo()
  }
}

internal suspend fun logout(httpClient: HttpClientProvider) {
  info(LOG, "Logging out...")
  // Preload the current user's tokens, bounded by TOKEN_PRELOAD_TIMEOUT.
  withTimeoutOrNull(TOKEN_PRELOAD_TIMEOUT) { AuthNUser.withUser { it.currentTokens() } }
  // NonCancellable: the local deletion and the remote revocation run even if the caller is cancelled.
  withContext(NonCancellable) {
    // The snapshot is built in the same change that deletes the user, so the tokens and issuer are
    // read before the entity is gone.
    val snapshot = change { prepareLogoutSnapshot() }
    if (snapshot != null) {
      revokeTokens(httpClient, snapshot)
    }
  }
}

/**
 * Returns null if there is no current user, no readable secret or no cached issuer. In the last
 * two cases the user is still deleted, because deletion happens before the check. For example,
 * with tokens present but no issuer, the user is removed, a warning is logged and logout makes no
 * network call.
 */
internal fun ChangeScope.prepareLogoutSnapshot(): LogoutSnapshot? {
  val user = AuthNUser.currentUser() ?: return null
  // Capture tokens + issuer before deletion.
  val tokens = user.secret?.getSecret()?.getOrNull()
  // Without a cached runtime environment there is no issuer and the remote revoke is skipped.
  val issuer = user.jcpConfig.environmentOrNull?.issuer
  delete(user)
  return when {
    tokens == null -> null
    issuer == null -> {
      warn(LOG, "No cached issuer for current runtime; skipping remote token revoke on logout")
      null
    }
    else -> LogoutSnapshot(
      issuer = issuer,
      refreshToken = tokens.refreshToken,
      accessToken = tokens.accessToken,
    )
  }
}

internal suspend fun requestOrgUsersInfoJwt(user: AuthNUser, tokens: OidcTokens): String {
  // The request entity is created inside a change and awaited outside it; getOrThrow rethrows the
  // request's failure to the caller.
  val request = change { OrgUsersInfoRequest.getOrCreate(this, user, tokens) }
  return request.awaitResult().getOrThrow().value
}

internal suspend fun requestOrgUserToken(organizationId: String, workspaceId: String, audience: String, scope: List<String>): AccessToken? {
  return AuthNUser.withUser {
    val info = OrgUserTokenInfo(
      user = it,
      organizationId = organizationId,
      workspaceId = workspaceId,
      audience = audience,
      scope = scope.sorted(),
    )
    OrgUserTokenRequest.performRequest(info)
  }
}

internal suspend fun requestGlobalUserToken(audience: String, scope: List<String>): AccessToken? {
  return AuthNUser.withUser {
    // Scopes are sorted here for the same reason as in requestOrgUserToken.
    val info = GlobalUserTokenInfo(user = it, audience = audience, scope = scope.sorted())
    GlobalUserTokenRequest.performRequest(info)
  }
}

internal suspend fun revokeTokens(httpClient: HttpClientProvider, snapshot: LogoutSnapshot) {
  // Each HTTP call is isolated: a failure on refresh-token revocation must not skip access-token revocation.
  // ensureActive rethrows if the coroutine itself was cancelled.
  httpClient().use { client ->
    val metadata = try {
      // If this fails, the function returns before any revocation, because both revoke calls need
      // the fetched metadata.
      client.oAuthAuthorizationServerMetadata(snapshot.issuer)
    }
    catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      warn(LOG, "Discovery metadata fetch failed; skipping revoke", t)
      return
    }
    try {
      client.revokeRefreshToken(metadata, snapshot.refreshToken)
    }
    catch (t: Throwable) {
      currentCoroutineContext().ensureActive()
      warn(LOG, "Refresh token revocation failed", t)
    }
    // An expired access token is not sent for revocation, while the refresh token is always
    // attempted.
    if (!snapshot.accessToken.isExpired) {
      try {
        client.revokeAccessToken(metadata, snapshot.accessToken)
      }
      catch (t: Throwable) {
        currentCoroutineContext().ensureActive()
        warn(LOG, "Access token revocation failed", t)
      }
    }
  }
}
