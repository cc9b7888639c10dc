/*
 * Immutable value grouping an issuer with its refresh and access tokens.
 */
package com.jetbrains.app.daemon.auth.authn

import com.jetbrains.app.daemon.auth.oauth.AccessToken

internal data class LogoutSnapshot(
  val issuer: String,
  val refreshToken: String,
  val accessToken: AccessToken,
)
