/*
 * Stores one durable database entity per JcpConfig, linking it to an optional token secret for the
 * signed-in account. currentTokens resolves that secret through awaitSecretOrDelete. tokens
 * refreshes the result when the access token is expired. setTokens writes or clears the secret
 * inside a ChangeScope. The companion finds or creates the user for a config, and withUser and
 * withLoggedInUser run a block only when a current user, and its tokens, exist.
 */
package com.jetbrains.app.daemon.auth.authn

import com.jetbrains.app.daemon.auth.authn.impl.AuthNRefreshRequest
import com.jetbrains.app.daemon.auth.authn.impl.AuthNTokensSecret
import com.jetbrains.app.daemon.auth.authn.impl.LOG
import com.jetbrains.app.daemon.auth.jcp.JcpConfig
import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.app.daemon.auth.oauth.isExpired
import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.keychain.awaitSecretOrDelete
import com.jetbrains.app.logger.debug
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rete.getOrNull
import fleet.kernel.tryWithEntities

data class AuthNUser(override val eid: EID) : Entity {
  val jcpConfig: JcpConfig by jcpConfigAttr

  internal val secret: AuthNTokensSecret? by secretAttr

  suspend fun currentTokens(): OidcTokens? {
    val secret = secret ?: run {
      LOG.debug("User login failed or not completed")
      return null
    }
    return awaitSecretOrDelete(secret)
  }

  internal suspend fun tokens(): OidcTokens? {
    val currentTokens = currentTokens() ?: return null
    // Only an expired access token triggers AuthNRefreshRequest with the stored refresh token;
    // otherwise the stored tokens are returned unchanged.
    return if (currentTokens.accessToken.isExpired) AuthNRefreshRequest.performRequest(this, currentTokens.refreshToken) else currentTokens
  }

  fun setTokens(scope: ChangeScope, tokens: OidcTokens?) {
    if (tokens == null) {
      // Passing null tokens deletes the stored secret entity, and getOptional makes this a no-op
      // when none is stored.
      getOptional(this, secretAttr)?.let(scope::delete)
      return
    }

    val accountInfo = tokens.asAccountInfo()
    var secret = secret
    // A secret for another account is deleted rather than updated: stored accountId "a" with new
    // userId "b" deletes it and creates a fresh secret.
    if (secret != null && secret.accountId != accountInfo.userId) {
      scope.delete(secret)
      secret = null
    }
    if (secret == null) {
      scope[this, secretAttr] = with(scope) {
        AuthNTokensSecret.new(userId = accountInfo.userId, tokens = tokens)
      }
    }
    else {
      secret.setSecret(scope, tokens)
    }
  }

  companion object :
    DurableEntityType<AuthNUser>("authn-user-2", "", ::AuthNUser) {

    private val jcpConfigAttr = requiredRef<JcpConfig>("jcpConfig")

    private val secretAttr = optionalRef<AuthNTokensSecret>("secret", RefFlags.CASCADE_DELETE)

    /**
     * Returns null when there is no current config, otherwise the first user whose jcpConfig
     * matches it.
     */
    internal fun currentUser(): AuthNUser? = JcpConfig.current()?.let { config -> all().find { it.jcpConfig == config } }

    fun getOrCreate(scope: ChangeScope, jcpConfig: JcpConfig): AuthNUser {
      // An existing user for the same config is reused, so repeated calls do not add duplicates.
      return all().find { it.jcpConfig == jcpConfig } ?: new(scope) {
        it[Durable.storageKeyAttr] = daemonStorageKey
        it[jcpConfigAttr] = jcpConfig
      }
    }

    /*
    * Runs the given `block` with the currently logged-in user.
    * It guarantees that the user entity lives and has up-to-date attributes during the given block. */
    internal suspend fun <T> withUser(block: suspend (AuthNUser) -> T): T? {
      val user = currentUser()
      if (user == null) {
        LOG.debug("User not logged in")
        return null
      }
      // The result is unwrapped with getOrNull, so callers may get null here as well as when no
      // user is found.
      return tryWithEntities(user) {
        block(user)
      }.getOrNull()
    }

    suspend fun <T> withLoggedInUser(block: suspend (AuthNUser, OidcTokens) -> T): T? {
      return withUser { user ->
        val userTokens = user.tokens() ?: return@withUser null
        block(user, userTokens)
      }
    }

  }
}
