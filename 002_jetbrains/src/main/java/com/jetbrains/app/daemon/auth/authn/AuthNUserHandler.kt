/*
 * Declares a suspending login that returns AuthNUserInfo and takes a force flag.
 */
package com.jetbrains.app.daemon.auth.authn

interface AuthNUserHandler {
  suspend fun login(force: Boolean): AuthNUserInfo
}
