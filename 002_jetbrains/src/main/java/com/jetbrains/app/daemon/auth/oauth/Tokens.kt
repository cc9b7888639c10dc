package com.jetbrains.app.daemon.auth.oauth

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.oauth.OAuthException
import com.jetbrains.libraries.ex.serialization.json.long
import com.jetbrains.libraries.ex.serialization.json.string
import java.net.URI
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

internal val LOG: Logger = Logger.tag("oauth")

/** An access token and the moment it stops being valid. */
@Serializable
data class AccessToken(val value: String, val expiresAt: Instant) {
  override fun toString(): String = "AccessToken(expiresAt=$expiresAt)"
}

val AccessToken.isExpired: Boolean get() = expiresAt <= Clock.System.now()

/** The moment [duration] from now. */
fun expiresAt(duration: Duration): Instant = Clock.System.now() + duration

/** The time left until this moment (negative once it has passed). */
fun Instant.expiresIn(): Duration = this - Clock.System.now()

/** What a login or a refresh gives: the tokens and the claims of the validated ID token. */
@Serializable
data class OidcTokens(
  val accessToken: AccessToken,
  val refreshToken: String,
  val idTokenClaims: JsonObject,
  val idTokenRaw: String,
) {
  override fun toString(): String = "OidcTokens(accessToken=$accessToken)"
}

/** A token endpoint's successful answer (RFC 6749 §5.1). */
class OAuthTokenResponse(val json: JsonObject) {
  val accessToken: String get() = json.string("access_token")
  val tokenType: String get() = json.string("token_type")
  /** Seconds. */
  val expiresIn: Long get() = json.long("expires_in")
  val refreshToken: String get() = json.string("refresh_token")
  val idToken: String get() = json.string("id_token")
}

/** Only bearer tokens are used by this client. */
fun OAuthTokenResponse.checkBearerToken() {
  if (!tokenType.equals("Bearer", ignoreCase = true)) {
    throw OAuthException("Unsupported token type '$tokenType', expected 'Bearer'")
  }
}

/** Where the authorization server sends the browser back with the code. */
interface OAuthCallback : AutoCloseable {
  val redirectUri: URI

  /** Opens [authUri] in the browser and gives the code that comes back. */
  suspend fun awaitCallback(authUri: URI): String
}
