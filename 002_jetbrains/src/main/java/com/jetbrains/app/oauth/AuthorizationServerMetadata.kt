/*
 * Fetches an issuer's authorization server metadata, trying the OAuth well-known document and then
 * the OpenID Connect one, and rejects metadata whose issuer differs from the requested string.
 */
package com.jetbrains.app.oauth

import io.ktor.client.HttpClient
import io.ktor.http.Url
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun HttpClient.oAuthAuthorizationServerMetadata(issuer: String): OAuthAuthorizationServerMetadata {
  val url = Url(issuer)
  val meta = try {
    getWellKnown(url, "oauth-authorization-server")
  } catch (t1: Throwable) {
    // Throws if the coroutine was cancelled, so that cancellation is not taken as a failed lookup.
    currentCoroutineContext().ensureActive()

    // Fall back to OpenID Connect discovery
    try {
      getWellKnown(url, "openid-configuration")
    } catch (t2: Throwable) {
      currentCoroutineContext().ensureActive()
      // The first error is the one thrown, and the fallback's error is kept as suppressed.
      t1.addSuppressed(t2)
      throw t1
    }
  }

  val result = OAuthAuthorizationServerMetadata(meta)
  // This is an exact string comparison, so an issuer that differs only by a trailing slash is
  // still rejected.
  if (result.issuer != issuer) {
    throw OAuthException("Issuer mismatch. Expected '$issuer', got '${result.issuer}'")
  }

  return result
}
