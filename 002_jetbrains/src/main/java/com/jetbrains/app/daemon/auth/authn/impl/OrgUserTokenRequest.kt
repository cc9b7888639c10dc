/*
 * Models an in-flight token request as a database entity keyed uniquely by its token info, so
 * concurrent callers with equal info share one deferred result. performRequest finds or creates
 * the entity inside a change and awaits outside it; setResult completes it, and retraction cancels
 * it so waiters do not hang.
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

class OrgUserTokenRequest(override val eid: EID) : RetractableEntity {
  val user: AuthNUser by userAttr
  val tokenInfo: OrgUserTokenInfo by tokenInfoAttr

  private val result: CompletableDeferred<Result<AccessToken?>> by resultAttr

  override fun onRetract(): RetractableEntity.Callback {
    // Awaiting callers get a CancellationException rather than waiting forever.
    result.cancel("Request entity retracted")
    return RetractableEntity.Callback {}
  }

  fun setResult(result: Result<AccessToken?>) {
    this.result.complete(result)
  }

  companion object : EntityType<OrgUserTokenRequest>(OrgUserTokenRequest::class, ::OrgUserTokenRequest) {
    private val userAttr = requiredRef<AuthNUser>("user", RefFlags.CASCADE_DELETE_BY)
    /**
     * UNIQUE indexing lets getOrCreate look the entity up by an equal OrgUserTokenInfo value.
     */
    private val tokenInfoAttr = requiredTransient<OrgUserTokenInfo>("info", Indexing.UNIQUE)
    private val resultAttr = requiredTransient<CompletableDeferred<Result<AccessToken?>>>("result")

    // Reuses a pending request for the same token info, so concurrent callers share one result.
    private fun ChangeScope.getOrCreate(tokenInfo: OrgUserTokenInfo): OrgUserTokenRequest =
      (tokenInfoAttr.entity(tokenInfo) ?: new {
        it[userAttr] = tokenInfo.user
        it[tokenInfoAttr] = tokenInfo
        it[resultAttr] = CompletableDeferred()
      })

    /**
     * A stored failure is rethrown by getOrThrow; a successful null result is returned as null.
     */
    suspend fun performRequest(tokenInfo: OrgUserTokenInfo): AccessToken? =
      change { getOrCreate(tokenInfo).result }.await().getOrThrow()
  }
}
