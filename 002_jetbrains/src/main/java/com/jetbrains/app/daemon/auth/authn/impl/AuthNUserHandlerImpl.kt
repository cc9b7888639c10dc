/*
 * Handles login. Unless force is set, the user info from currentUserInfo is returned if there is
 * one. Otherwise a change gets or creates the JcpConfig and AuthNUser, and the tokens from
 * AuthNLoginRequest become the returned account info.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.authn.AuthNUserHandler
import com.jetbrains.app.daemon.auth.authn.AuthNUserInfo
import com.jetbrains.app.daemon.auth.authn.asAccountInfo
import com.jetbrains.app.daemon.auth.authn.currentUserInfo
import com.jetbrains.app.daemon.auth.jcp.JcpConfig
import com.jetbrains.app.logger.info

import fleet.kernel.change

internal class AuthNUserHandlerImpl : AuthNUserHandler {
  override suspend fun login(force: Boolean): AuthNUserInfo {
    info(LOG, "Logging in... (forced=$force)")

    if (!force) {
      currentUserInfo()?.let { return it }
    }

    return doLogin()
  }

  private suspend fun doLogin(): AuthNUserInfo {
    // This change finishes before performRequest is awaited, so the login runs outside any
    // transaction.
    val user = change {
      val jcpConfig = JcpConfig.getOrCreate()
      AuthNUser.getOrCreate(this, jcpConfig)
    }

    val tokens = AuthNLoginRequest.performRequest(user)

    return tokens.asAccountInfo()
  }
}
