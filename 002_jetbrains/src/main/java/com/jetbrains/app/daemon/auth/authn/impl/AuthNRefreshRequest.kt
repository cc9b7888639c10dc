/*
 * Makes sure each user has at most one token-refresh request open at a time. Callers of
 * performRequest for the same AuthNUser share one entity and one deferred result, which setResult
 * fills in. Retracting the entity cancels anyone still waiting on it.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.entity

import fleet.kernel.change


import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel

internal class AuthNRefreshRequest(
  override val eid: EID,
) : RetractableEntity {

  companion object : EntityType<AuthNRefreshRequest>(AuthNRefreshRequest::class, ::AuthNRefreshRequest) {

    /**
     * UNIQUE lets entity(userAttr, user) find the one pending request for a user.
     */
    private val userAttr = requiredRef<AuthNUser>("user", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)

    private val refreshTokenAttr = requiredTransient<String>("refreshToken")

    private val resultAttr = requiredTransient<CompletableDeferred<Result<OidcTokens?>>>("result")

    private fun ChangeScope.getOrCreate(user: AuthNUser, refreshToken: String): AuthNRefreshRequest {
      // If a request already exists it is reused, so a later caller's refreshToken is ignored.
      return entity(userAttr, user) ?: new {
        it[userAttr] = user
        it[refreshTokenAttr] = refreshToken
        it[resultAttr] = CompletableDeferred()
      }
    }

    suspend fun performRequest(user: AuthNUser, refreshToken: String): OidcTokens? {
      // The deferred is read inside the change but awaited outside it, so no transaction stays
      // open while waiting.
      val result = change { getOrCreate(user, refreshToken).result }
      // A failed Result is rethrown, and a retracted request makes await throw
      // CancellationException.
      return result.await().getOrThrow()
    }
  }

  val user: AuthNUser by userAttr

  val refreshToken: String by refreshTokenAttr

  private val result: CompletableDeferred<Result<OidcTokens?>> by resultAttr

  fun setResult(result: Result<OidcTokens?>) {
    // Only the first completion counts; later calls leave the result unchanged.
    this.result.complete(result)
  }

  override fun onRetract(): RetractableEntity.Callback {
    result.cancel("Request entity retracted")
    return RetractableEntity.Callback {}
  }
}
