/*
 * Bundles an entity, an optional process id, a last-use time and a URI-handling callback; toString
 * prints only the entity and process id.
 */
package com.jetbrains.app.daemon.uri.handler.shared

import com.jetbrains.rhizomedb.Entity
import java.net.URI
import kotlin.time.Instant

class ProtocolRoutingCandidate<TEntity : Entity>(
  val entity: TEntity,
  val processId: Long?,
  val lastUsedAt: Instant,
  val handle: suspend (URI) -> Unit,
) {
  override fun toString(): String {
    return "ProtocolRoutingCandidate(entity=$entity, processId=$processId)"
  }
}
