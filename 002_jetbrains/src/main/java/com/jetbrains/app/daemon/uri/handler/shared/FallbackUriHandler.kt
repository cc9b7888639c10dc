/*
 * Keeps at most one fallback URI handler as a database entity. register runs inside a change scope
 * and fails if one already exists. get returns the stored entity or throws if none exists, so
 * register must run first.
 */
package com.jetbrains.app.daemon.uri.handler.shared

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

internal class FallbackUriHandler(override val eid: Int) : Entity {
  val handler: suspend (uriString: String, uriDebugInfo: String) -> Unit by handlerAttr

  companion object : EntityType<FallbackUriHandler>({ FallbackUriHandler(it) }) {
    private val handlerAttr = requiredTransient<suspend (String, String) -> Unit>("handler")

    context(_: ChangeScope)
    fun register(handler: suspend (String, String) -> Unit) {
      check(singleOrNull() == null) { "Duplicate fallback URI handler registration" }
      new {
        it[handlerAttr] = handler
      }
    }

    fun get(): FallbackUriHandler {
      return singleOrNull() ?: error("Fallback URI handler registration not found")
    }
  }
}
