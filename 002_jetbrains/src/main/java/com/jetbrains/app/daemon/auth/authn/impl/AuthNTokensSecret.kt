/*
 * Declares a keychain secret entity holding a user's OidcTokens, serialized with
 * OidcTokens.serializer(). The new helper must run inside a ChangeScope and always passes
 * daemonStorageKey and "AuthN", so callers only supply the user id and tokens.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.keychain.KeychainSecret
import com.jetbrains.app.keychain.KeychainSecretEntityType
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID

internal class AuthNTokensSecret(
  eid: EID,
) : KeychainSecret<OidcTokens>(eid, Companion) {

  companion object : KeychainSecretEntityType<AuthNTokensSecret, OidcTokens>(
    "authn-tokens-secret",
    ::AuthNTokensSecret,
    OidcTokens.serializer(),
  ) {

    context(_: ChangeScope)
    fun new(userId: String, tokens: OidcTokens): AuthNTokensSecret {
      return new(daemonStorageKey, "AuthN", userId, tokens)
    }
  }
}
