/*
 * Reads and changes the JCP base URL stored in JcpConfig. setBaseUrl validates the new URL and
 * skips an unchanged value. In one change transaction it then captures a logout snapshot, stores
 * the URL as a secret and clears the environment. Token revocation runs afterwards in the injected
 * scope.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.prepareLogoutSnapshot
import com.jetbrains.app.daemon.auth.authn.revokeTokens
import com.jetbrains.app.daemon.auth.jcp.JcpConfig
import com.jetbrains.app.daemon.auth.jcp.JcpHandler
import com.jetbrains.app.daemon.auth.jcp.validateJcpBaseUrl
import com.jetbrains.app.daemon.network.HttpClientProvider
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class JcpHandlerImpl(
  private val cs: CoroutineScope,
  private val httpClientProvider: HttpClientProvider,
) : JcpHandler {

  override suspend fun getBaseUrl(): String {
    // With no config entity yet, the default is returned, so setting the default URL counts as
    // unchanged.
    val config = JcpConfig.current() ?: return JcpConfig.baseUrlDefault
    return config.baseUrlValue()
  }

  override suspend fun setBaseUrl(baseUrl: String) {
    info(LOG, "setBaseUrl requested: '$baseUrl'")
    validateJcpBaseUrl(baseUrl)
    val currentBaseUrl = getBaseUrl()
    if (currentBaseUrl == baseUrl) {
      info(LOG, "setBaseUrl: base URL unchanged ('$baseUrl'), nothing to do")
      return
    }
    info(LOG, "setBaseUrl: changing base URL from '$currentBaseUrl' to '$baseUrl'")
    // The snapshot is taken before the URL is replaced, so revocation targets the previous
    // configuration.
    val snapshot = change {
      val logoutSnapshot = prepareLogoutSnapshot()
      val config = JcpConfig.getOrCreate()
      config.baseUrl.setSecret(this, baseUrl)
      config.clearEnvironment()
      logoutSnapshot
    }
    if (snapshot != null) {
      info(LOG, "setBaseUrl: base URL changed, revoking tokens from the previous configuration")
      // Launched in cs, so setBaseUrl returns without waiting on the revocation's network calls.
      cs.launch {
        revokeTokens(httpClientProvider, snapshot)
      }
    } else {
      debug(LOG) { "setBaseUrl: no active session to revoke after base URL change" }
    }
  }
}
