package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.oauth.OAuthAuthorizationServerMetadata
import com.jetbrains.libraries.ex.serialization.json.string

internal val LOG: Logger = Logger.tag("authn")

/** Asked beside `openid offline_access`: the ID token carries the `name` and `email` that the account shows. */
internal val AUTH_SCOPES: List<String> = listOf("profile", "email")

/** The issuer's endpoint that lists the user's organizations and their workspaces (a field of its metadata). */
internal val OAuthAuthorizationServerMetadata.listOrganizationsEndpoint: String
  get() = json.string("list_organizations_endpoint")

/** The issuer's endpoint that gives the `orgs_user_info` JWT (a field of its metadata). */
internal fun OAuthAuthorizationServerMetadata.getOrgUserInfoJwtEndpoint(): String = json.string("org_user_info_jwt_endpoint")
