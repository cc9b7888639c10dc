/*
 * Turns a token response into OidcTokens. It requires the ID token to be a signed JWT, checks its
 * claims against the server metadata, and matches its access-token hash against the access token
 * before pairing the access token with an expiry.
 */
package com.jetbrains.app.daemon.auth.oauth.impl

import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.app.daemon.auth.oauth.OAuthTokenResponse
import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.app.daemon.auth.oauth.checkBearerToken
import com.jetbrains.app.daemon.auth.oauth.expiresAt
import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.app.oauth.OAuthException
import com.nimbusds.jwt.JWTParser
import com.nimbusds.jwt.SignedJWT
import io.ktor.client.HttpClient
import kotlin.time.DurationUnit
import kotlin.time.toDuration

fun oidcTokens(
    client: HttpClient,
    serverMetadata: OAuthAuthorizationServerMetadata,
    response: OAuthTokenResponse,
): OidcTokens {
    response.checkBearerToken()

    val accessToken = response.accessToken
    // expiresIn is in seconds, so 3600 becomes a one-hour Duration.
    val expiresIn = response.expiresIn.toDuration(DurationUnit.SECONDS)
    val expiresAt = expiresAt(expiresIn)
    val refreshToken = response.refreshToken
    val idToken = response.idToken

    val jwt = JWTParser.parse(idToken)
    // JWTParser can also return plain or encrypted JWTs, and both are refused here.
    if (jwt !is SignedJWT) {
        throw OAuthException("Unsupported ID JWT. Expected: signed, got '${jwt.javaClass.simpleName}'")
    }

    val claims = validateIdToken(client, serverMetadata, jwt)
    val alg = jwt.header.algorithm
    // The header algorithm selects the hash for checking the at_hash claim, which binds this
    // access token to the ID token.
    validateAccessTokenHash(accessToken, alg, claims.accessTokenHash)

    return OidcTokens(
        accessToken = AccessToken(accessToken, expiresAt),
        refreshToken = refreshToken,
        idTokenClaims = toKotlinJson(claims),
        idTokenRaw = idToken,
    )
}
