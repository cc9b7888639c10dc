/*
 * Models a pending login for one AuthNUser as a database entity that carries a CompletableDeferred
 * result. performRequest finds or creates that entity inside a change transaction, then suspends
 * on the deferred until setResult completes it with tokens or a failure. If the waiting caller is
 * cancelled, the entity is deleted, and retracting the entity cancels the deferred, so waiters and
 * the stored request end together.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import com.jetbrains.app.daemon.auth.authn.AuthNUser
import com.jetbrains.app.daemon.auth.oauth.OidcTokens
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class AuthNLoginRequest(override val eid: EID) : RetractableEntity {
  companion object : EntityType<AuthNLoginRequest>(AuthNLoginRequest::class, ::AuthNLoginRequest) {
    /**
     * UNIQUE lets getOrCreate look the request up by user, so concurrent callers for the same user
     * share one request and one result.
     */
    private val userAttr = requiredRef<AuthNUser>("user", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    private val resultAttr = requiredTransient<CompletableDeferred<Result<OidcTokens>>>("result")

    private fun ChangeScope.getOrCreate(user: AuthNUser): AuthNLoginRequest = entity(userAttr, user)
                                                                              ?: new {
                                                                                it[userAttr] = user
                                                                                it[resultAttr] = CompletableDeferred()
                                                                              }

    suspend fun performRequest(user: AuthNUser): OidcTokens {
      val (request, result) = change {
        getOrCreate(user).let { loginRequest -> loginRequest to loginRequest.result }
      }

      try {
        // getOrThrow rethrows any failure that setResult stored.
        return result.await().getOrThrow()
      }
      catch (e: CancellationException) {
        // NonCancellable lets the cleanup change run even though this coroutine is already
        // cancelled.
        withContext(NonCancellable) {
          change {
            if (request.exists()) {
              request.delete()
            }
          }
        }
        throw e
      }
    }
  }

  val user: AuthNUser by userAttr

  private val result: CompletableDeferred<Result<OidcTokens>> by resultAttr

  fun setResult(result: Result<OidcTokens>) {
    this.result.complete(result)
  }

  override fun onRetract(): RetractableEntity.Callback {
    // Awaiting callers then get a CancellationException, and their cleanup finds the entity
    // already gone, which is why it checks exists first.
    result.cancel("Request entity retracted")
    return RetractableEntity.Callback { }
  }
}
