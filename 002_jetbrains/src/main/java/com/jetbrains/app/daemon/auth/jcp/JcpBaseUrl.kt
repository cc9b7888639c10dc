/*
 * Keeps a base URL string as a keychain secret entity. `create` writes it under a fixed service
 * and account pair inside a change scope, and `value` later reads it back as a `Result` instead of
 * throwing.
 */
package com.jetbrains.app.daemon.auth.jcp

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.keychain.KeychainSecret
import com.jetbrains.app.keychain.KeychainSecretEntityType
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import kotlinx.serialization.builtins.serializer

class JcpBaseUrl(eid: EID) : KeychainSecret<String>(eid, Companion) {
  suspend fun value(): Result<String> {
    return awaitSecret()
  }

  companion object : KeychainSecretEntityType<JcpBaseUrl, String>("jcp-base-url", ::JcpBaseUrl, String.serializer()) {
    private const val SERVICE_ID = "JCP"
    private const val ACCOUNT_ID = "baseUrl"

    context(_: ChangeScope)
    /**
     * Every entity made here uses the same service and account identifiers, whatever URL is
     * passed.
     */
    fun create(baseUrl: String): JcpBaseUrl {
      return new(
        storageKey = daemonStorageKey,
        serviceId = SERVICE_ID,
        accountId = ACCOUNT_ID,
        value = baseUrl
      )
    }
  }
}
