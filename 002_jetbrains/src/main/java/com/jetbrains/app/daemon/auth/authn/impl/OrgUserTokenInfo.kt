/*
 * Value key that identifies one organization-scoped token request for a user.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser

data class OrgUserTokenInfo(
  val user: AuthNUser,
  val organizationId: String,
  val workspaceId: String,
  val audience: String,
  val scope: List<String>,
)
