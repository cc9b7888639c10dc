/*
 * Runs the client side of an OpenID Connect login against an issuer: an authorization-code flow
 * with PKCE, token refresh, token revocation and token requests with custom grant types. Most
 * entry points look up the issuer's server metadata, while the revoke functions receive it from
 * the caller. Each builds a Nimbus request carrying the fixed client ID, sends it through the
 * receiving Ktor HttpClient, and turns any failure other than OAuthException into an
 * OAuthException once the coroutine is confirmed still active. authorize passes the state value to
 * a caller-supplied callback factory and builds the authorization URI from that callback's
 * redirect URI. It then waits for the code and exchanges it using the same verifier and redirect
 * URI.
 */
package com.jetbrains.app.daemon.auth.oauth

import com.jetbrains.app.daemon.auth.oauth.impl.CustomGrant
import com.jetbrains.app.daemon.auth.oauth.impl.oidcTokens
import com.jetbrains.app.daemon.auth.oauth.impl.requestWithKtor
import com.jetbrains.app.daemon.auth.oauth.impl.requestWithKtorNoResponseBody
import com.jetbrains.app.logger.debug
import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.app.oauth.oAuthAuthorizationServerMetadata
import com.nimbusds.oauth2.sdk.AuthorizationCode
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant
import com.nimbusds.oauth2.sdk.AuthorizationGrant
import com.nimbusds.oauth2.sdk.RefreshTokenGrant
import com.nimbusds.oauth2.sdk.ResponseType
import com.nimbusds.oauth2.sdk.Scope
import com.nimbusds.oauth2.sdk.TokenRequest
import com.nimbusds.oauth2.sdk.TokenRevocationRequest
import com.nimbusds.oauth2.sdk.id.ClientID
import com.nimbusds.oauth2.sdk.id.State
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier
import com.nimbusds.oauth2.sdk.token.BearerAccessToken
import com.nimbusds.oauth2.sdk.token.RefreshToken
import com.nimbusds.oauth2.sdk.token.Token
import com.nimbusds.openid.connect.sdk.AuthenticationRequest
import com.nimbusds.openid.connect.sdk.OIDCScopeValue
import com.nimbusds.openid.connect.sdk.Prompt
import io.ktor.client.HttpClient
import java.net.URI
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Sent as the client identifier in every authorization URI, token request and revocation request
 * built here.
 */
val clientId: ClientID = ClientID("jetbrainsd")

internal suspend fun HttpClient.authorize(
    issuer: String,
    extraScopes: List<String> = emptyList(),
    callbackFactory: suspend (String) -> OAuthCallback,
): OidcTokens {
    LOG.debug("Starting login at '$issuer'")

    try {
        val serverMetadata = oAuthAuthorizationServerMetadata(issuer)
        val authorizationEndpoint = serverMetadata.authorizationEndpoint

        LOG.debug("Using auth endpoint '$authorizationEndpoint'")

        val state = State()

        // The callback is built from the state value and closed by use once the exchange returns
        // or throws, so it is released on failure too.
        return callbackFactory(state.value).use { callback ->
            val redirectUri = callback.redirectUri

            LOG.debug("Using redirect URI '$redirectUri'")

            // A fresh verifier is made for each login: its S256 challenge goes into the
            // authorization URI, and the raw verifier is sent later in exchangeCode, so both must
            // come from this one instance.
            val codeVerifier = CodeVerifier()

            val authUri = authorizationUri(URI(authorizationEndpoint), extraScopes, state, codeVerifier, redirectUri)

            LOG.debug("Waiting for callback with state '${state.value}'")

            val code = callback.awaitCallback(authUri)
            LOG.debug("Received authorization code, exchanging for tokens...")
            // The redirect URI passed here must be the one used in the authorization URI, because
            // the token request sends it alongside the code.
            exchangeCode(serverMetadata, code, codeVerifier, redirectUri)
        }
    } catch (e: OAuthException) {
        // OAuthException is rethrown as it is, so the generic branch below does not wrap it a
        // second time.
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        // If the coroutine was cancelled, ensureActive throws CancellationException here, so
        // cancellation is not reported as a login failure.
        currentCoroutineContext().ensureActive()
        throw OAuthException("Failed to perform login at '$issuer'", t)
    }
}

/**
 * Asks for the code response type with openid, offline_access and any extra scopes, and sets the
 * login prompt so the server is asked to authenticate the user again.
 */
private fun authorizationUri(
    endpoint: URI,
    extraScopes: List<String>,
    state: State,
    codeVerifier: CodeVerifier,
    redirectUri: URI,
): URI =
    AuthenticationRequest
        .Builder(ResponseType.CODE, scope(extraScopes), clientId, redirectUri)
        .endpointURI(endpoint)
        .state(state)
        .codeChallenge(codeVerifier, CodeChallengeMethod.S256)
        .prompt(Prompt(Prompt.Type.LOGIN))
        .build()
        .toURI()

private suspend fun HttpClient.exchangeCode(
    serverMetadata: OAuthAuthorizationServerMetadata,
    code: String,
    codeVerifier: CodeVerifier,
    redirectUri: URI,
): OidcTokens {
    val grant = AuthorizationCodeGrant(AuthorizationCode(code), redirectUri, codeVerifier)
    // No scope is sent, because the scope for a code grant was already set in the authorization
    // request.
    val response = tokenRequest(serverMetadata, grant, scope = null)
    return oidcTokens(this, serverMetadata, response)
}

internal suspend fun HttpClient.refresh(
    issuer: String,
    extraScopes: List<String>,
    refreshToken: String,
): OidcTokens {
    LOG.debug("Refreshing token at '$issuer'")

    try {
        val serverMetadata = oAuthAuthorizationServerMetadata(issuer)
        val grant = RefreshTokenGrant(RefreshToken(refreshToken))
        // The same scope set as authorize is requested again, for example openid offline_access
        // plus the extras.
        val requestScope = scope(extraScopes)
        val response = tokenRequest(serverMetadata, grant, requestScope)
        return oidcTokens(this, serverMetadata, response)
    } catch (e: OAuthException) {
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        currentCoroutineContext().ensureActive()
        throw OAuthException("Failed to refresh token at '$issuer'", t)
    }
}

/**
 * Revokes the refresh token at the IdP [revocation endpoint][OAuthAuthorizationServerMetadata.revocationEndpoint]. (RFC 7009)
 *
 * Throws [OAuthException] if the server has no `revocation_endpoint` or the request fails.
 */
internal suspend fun HttpClient.revokeRefreshToken(
    metadata: OAuthAuthorizationServerMetadata,
    refreshToken: String,
) {
    revokeTokenAt(metadata, RefreshToken(refreshToken), "refresh_token")
}

/** Mirrors [revokeRefreshToken] for access tokens. */
internal suspend fun HttpClient.revokeAccessToken(
    metadata: OAuthAuthorizationServerMetadata,
    accessToken: AccessToken,
) {
    revokeTokenAt(metadata, BearerAccessToken(accessToken.value), "access_token")
}

private suspend fun HttpClient.revokeTokenAt(
    metadata: OAuthAuthorizationServerMetadata,
    nimbusToken: Token,
    hintForLog: String,
) {
    val issuer = metadata.issuer
    LOG.debug("Revoking '$hintForLog' at '$issuer'")
    try {
        // A missing endpoint throws OAuthException directly, so it passes through the first catch
        // unchanged rather than being wrapped.
        val revocationEndpoint = metadata.revocationEndpoint
            ?: throw OAuthException("Discovery doc has no 'revocation_endpoint' for issuer '$issuer'")
        // The revocation request names the client only by clientId, and its response body is not
        // read.
        val request = TokenRevocationRequest(URI(revocationEndpoint), clientId, nimbusToken).toHTTPRequest()
        requestWithKtorNoResponseBody(request)
    } catch (e: OAuthException) {
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        currentCoroutineContext().ensureActive()
        throw OAuthException("Failed to revoke '$hintForLog' at '$issuer'", t)
    }
}

internal suspend fun HttpClient.tokenRequest(
    issuer: String,
    grantType: String,
    extraParameters: Map<String, String>,
    scope: List<String>,
): OAuthTokenResponse {
    LOG.debug("Requesting '$issuer' for '$grantType'")

    try {
        val serverMetadata = oAuthAuthorizationServerMetadata(issuer)
        // The OAuth library leaves the scope out for grant types it does not know, so the grant carries it.
        val grant = CustomGrant(grantType, if (scope.isEmpty()) extraParameters else extraParameters + ("scope" to scope.joinToString(" ")))
        // The parsed scope is still passed to the shared builder, alongside the copy already
        // carried in the grant parameters.
        val parsedScope = Scope.parse(scope)
        val response = tokenRequest(serverMetadata, grant, parsedScope)
        // Unlike authorize and refresh, this path returns the raw token response after
        // checkBearerToken rather than converting it to OidcTokens.
        response.checkBearerToken()
        return response
    } catch (e: OAuthException) {
        throw e
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        currentCoroutineContext().ensureActive()
        throw OAuthException("Failed to perform token request at '$issuer'", t)
    }
}

private suspend fun HttpClient.tokenRequest(
    serverMetadata: OAuthAuthorizationServerMetadata,
    grant: AuthorizationGrant,
    scope: Scope?,
): OAuthTokenResponse {
    val tokenEndpoint = serverMetadata.tokenEndpoint
    LOG.debug("Using token endpoint '$tokenEndpoint'")
    // The grant decides which form parameters are posted to the token endpoint, and a null scope
    // leaves the scope parameter out.
    val request = TokenRequest(URI(tokenEndpoint), clientId, grant, scope).toHTTPRequest()

    val json = requestWithKtor(request)
    return OAuthTokenResponse(json)
}

/**
 * Always starts from openid and offline_access; for example, extraScopes ["profile"] gives "openid
 * offline_access profile", and because Scope is a set, a repeated value such as "openid" is added
 * only once.
 */
private fun scope(extraScopes: List<String>) =
    Scope(OIDCScopeValue.OPENID, OIDCScopeValue.OFFLINE_ACCESS).apply {
        extraScopes.forEach {
            add(Scope.Value(it))
        }
    }
