/*
 * Wraps a parsed metadata JSON object and reads every field from it on each access, with no
 * caching. Non-null getters use string and list, and nullable ones use stringOrNull and
 * listOrNull.
 */
package com.jetbrains.app.oauth

import com.jetbrains.libraries.ex.serialization.json.list
import com.jetbrains.libraries.ex.serialization.json.listOrNull
import com.jetbrains.libraries.ex.serialization.json.string
import com.jetbrains.libraries.ex.serialization.json.stringOrNull
import com.jetbrains.libraries.ex.serialization.json.stringValue
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class OAuthAuthorizationServerMetadata(val json: JsonObject) {
  override fun toString(): String = json.toString()

  val issuer: String get() = json.string("issuer")
  val authorizationEndpoint: String get() = json.string("authorization_endpoint")
  val tokenEndpoint: String get() = json.string("token_endpoint")
  val jwksUri: String get() = json.string("jwks_uri")
  val registrationEndpoint: String? get() = json.stringOrNull("registration_endpoint")

  val idTokenSigningAlgValuesSupported: List<String> get() =
    json.list("id_token_signing_alg_values_supported", JsonElement::stringValue)

  /**
   * When the server omits this list, the getter returns client_secret_basic instead, so callers
   * always get a non-null list.
   */
  val tokenEndpointAuthMethodsSupported: List<String> get() =
    json.listOrNull("token_endpoint_auth_methods_supported", JsonElement::stringValue)
    ?: listOf("client_secret_basic")

  val revocationEndpoint: String? get() =
    json.stringOrNull("revocation_endpoint")

  /**
   * Null means the server did not advertise any methods, which callers can tell apart from an
   * empty list.
   */
  val codeChallengeMethodsSupported: List<String>? get() =
    json.listOrNull("code_challenge_methods_supported", JsonElement::stringValue)
}
