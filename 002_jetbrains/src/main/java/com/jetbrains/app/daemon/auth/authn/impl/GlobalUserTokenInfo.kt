/*
 * Pairs a user with a token audience and its scope list.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser

data class GlobalUserTokenInfo(
  val user: AuthNUser,
  val audience: String,
  val scope: List<String>,
)
