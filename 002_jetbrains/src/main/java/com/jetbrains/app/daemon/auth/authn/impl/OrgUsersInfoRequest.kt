/*
 * Tracks one pending access-token request per user as a database entity, whose outcome is
 * delivered through a CompletableDeferred held in a transient attribute. getOrCreate reuses the
 * user's existing entity while its result is still pending or holds an unexpired token; otherwise
 * it deletes that entity and creates a new one. setResult completes the deferred and awaitResult
 * suspends on it. Retracting the entity cancels the deferred.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.app.daemon.auth.oauth.isExpired
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel

internal class OrgUsersInfoRequest(override val eid: EID) : RetractableEntity {
  val user by userAttr
  val tokens by tokensAttr
  private val result by resultAttr

  fun setResult(result: Result<AccessToken>) {
    this.result.complete(result)
  }

  suspend fun awaitResult(): Result<AccessToken> {
    return result.await()
  }

  /**
   * A pending request is reused, so this returns false. A cancelled request, a failed Result
   * (getOrNull gives null, so the fallback is true) or an expired token triggers a new request.
   */
  private fun shouldRequestNewToken() = when {
    !result.isCompleted -> false
    result.isCancelled -> true
    else -> result.getCompleted().getOrNull()?.isExpired ?: true
  }

  override fun onRetract(): RetractableEntity.Callback {
    // Cancelling the deferred makes any caller suspended in awaitResult resume with a
    // CancellationException instead of waiting forever.
    result.cancel("Request entity retracted")
    return RetractableEntity.Callback { }
  }

  companion object : EntityType<OrgUsersInfoRequest>(OrgUsersInfoRequest::class, ::OrgUsersInfoRequest) {
    private val userAttr = requiredRef<AuthNUser>("user", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)

    private val tokensAttr = requiredTransient<OidcTokens>("tokens")

    private val resultAttr = requiredTransient<CompletableDeferred<Result<AccessToken>>>("result")

    /**
     * @return a new [OrgUsersInfoRequest] or a suitable existing one for the given user and tokens
     */
    fun getOrCreate(scope: ChangeScope, user: AuthNUser, tokens: OidcTokens): OrgUsersInfoRequest {
      val existing = userAttr.entity(user)
      if (existing != null) {
        if (!existing.shouldRequestNewToken()) {
          return existing
        }
        // create a new request if the existing one is unsuitable
        delete(scope, existing)
      }
      return new(scope) {
        it[userAttr] = user
        it[tokensAttr] = tokens
        it[resultAttr] = CompletableDeferred()
      }
    }
  }
}
