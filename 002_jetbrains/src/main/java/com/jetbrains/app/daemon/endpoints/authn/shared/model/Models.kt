/*
 * Serializable request and answer shapes for the sign-in endpoints. Each answer type also has a
 * nested Builder and a top-level function of the same name. That function applies a block to a
 * fresh Builder and builds. build is internal, so other modules construct through those functions
 * or the constructors.
 */
package com.jetbrains.app.daemon.endpoints.authn.shared.model

import kotlinx.serialization.Serializable

/** The signed-in user, from the claims of the ID token. */
@Serializable
data class AuthNAccount(
  val userId: String,
  val name: String,
  val email: String,
  val jbaLogin: String? = null,
  val picture: String? = null,
  val linkedEmails: List<String>? = null,
)

/**
 * When scope is missing from the JSON, it decodes as null.
 */
@Serializable
data class AuthNTokenRequest(val organizationId: String, val workspaceId: String, val audience: String, val scope: List<String>? = null)

@Serializable
data class AuthNGlobalTokenRequest(val audience: String, val scope: List<String>? = null)

/** [expiresIn] is in whole seconds. */
@Serializable
data class AuthNTokenResponse(val accessToken: String, val expiresIn: Long) {
  class Builder {
    lateinit var accessToken: String
    /**
     * Stays 0 when the block does not set it, while an unset accessToken makes build throw.
     */
    var expiresIn: Long = 0

    internal fun build() = AuthNTokenResponse(accessToken, expiresIn)
  }
}

fun AuthNTokenResponse(block: AuthNTokenResponse.Builder.() -> Unit) = AuthNTokenResponse.Builder().apply(block).build()

@Serializable
data class AuthNOrganization(val id: String, val name: String, val workspaces: List<AuthNWorkspace>) {
  class Builder {
    lateinit var id: String
    lateinit var name: String
    /**
     * Defaults to empty, so an organization without workspaces needs no assignment; id and name
     * must still be set.
     */
    var workspaces: List<AuthNWorkspace> = emptyList()

    internal fun build() = AuthNOrganization(id, name, workspaces)
  }
}

fun AuthNOrganization(block: AuthNOrganization.Builder.() -> Unit) = AuthNOrganization.Builder().apply(block).build()

@Serializable
data class AuthNWorkspace(val id: String, val name: String) {
  class Builder {
    lateinit var id: String
    lateinit var name: String

    internal fun build() = AuthNWorkspace(id, name)
  }
}

fun AuthNWorkspace(block: AuthNWorkspace.Builder.() -> Unit) = AuthNWorkspace.Builder().apply(block).build()
