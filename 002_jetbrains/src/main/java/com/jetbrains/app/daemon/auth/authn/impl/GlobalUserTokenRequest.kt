/*
 * Deduplicates token requests. performRequest runs inside a change transaction, where it finds the
 * request entity whose unique transient info equals the given GlobalUserTokenInfo or creates one
 * holding a fresh CompletableDeferred. It then awaits that deferred once the transaction has
 * returned. The party doing the work completes it through setResult, so every waiter receives the
 * same Result, and getOrThrow rethrows a stored failure. Retracting the entity cancels the
 * deferred.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.oauth.AccessToken
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.entity
import fleet.kernel.change
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancel

/**
 * Shares one pending token request between callers asking with the same [GlobalUserTokenInfo].
 * See [getOrCreate] for the deduplication.
 */
class GlobalUserTokenRequest(override val eid: EID) : RetractableEntity {
  companion object : EntityType<GlobalUserTokenRequest>(GlobalUserTokenRequest::class, ::GlobalUserTokenRequest) {
    private val userAttr: Required<AuthNUser> = requiredRef("user", RefFlags.CASCADE_DELETE_BY)
    /**
     * The UNIQUE index lets entity(tokenInfoAttr, tokenInfo) resolve to at most one request, so
     * equal infos share one entity.
     */
    private val tokenInfoAttr: Required<GlobalUserTokenInfo> = requiredTransient("info", Indexing.UNIQUE)
    private val resultAttr: Required<CompletableDeferred<Result<AccessToken?>>> = requiredTransient("result")

    private fun getOrCreate(cs: ChangeScope, tokenInfo: GlobalUserTokenInfo): GlobalUserTokenRequest {
      // Lookup and creation run in the same change scope, so a second caller with an equal info
      // finds the entity instead of creating another.
      return entity(tokenInfoAttr, tokenInfo) ?: new(cs) {
        it[userAttr] = tokenInfo.user
        it[tokenInfoAttr] = tokenInfo
        it[resultAttr] = CompletableDeferred()
      }
    }

    suspend fun performRequest(tokenInfo: GlobalUserTokenInfo): AccessToken? {
      // The deferred is awaited only after change returns, so the transaction is not held open
      // while the token is fetched.
      return change {
        getOrCreate(this, tokenInfo).result
      }.await().getOrThrow()
    }
  }

  val user: AuthNUser by userAttr
  val tokenInfo: GlobalUserTokenInfo by tokenInfoAttr
  private val result: CompletableDeferred<Result<AccessToken?>> by resultAttr

  fun setResult(result: Result<AccessToken?>) {
    // complete takes only the first value; later calls return false and are ignored.
    this.result.complete(result)
  }

  override fun onRetract(): RetractableEntity.Callback {
    // Any pending await then throws a CancellationException instead of hanging.
    result.cancel("Request entity retracted")
    return RetractableEntity.Callback {}
  }
}
