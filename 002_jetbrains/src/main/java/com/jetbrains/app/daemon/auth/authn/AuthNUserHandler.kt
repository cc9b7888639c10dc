package com.jetbrains.app.daemon.auth.authn

interface AuthNUserHandler {
  /**
   * A null result means login produced no user info.
   */
  suspend fun login(force: Boolean): AuthNUserInfo?
}
