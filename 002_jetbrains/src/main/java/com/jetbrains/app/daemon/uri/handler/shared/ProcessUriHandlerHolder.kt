/*
 * Maps a process id to a suspend URI handler stored as a database entity. register must run inside
 * a change scope and creates the entity. getOrNull looks the entity up by pid and returns null
 * when that process has no entry.
 */
package com.jetbrains.app.daemon.uri.handler.shared

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import java.net.URI

internal class ProcessUriHandlerHolder(override val eid: Int) : Entity {
  val pid: Long by pidAttr
  val handler: suspend (URI) -> Unit by handlerAttr

  companion object : EntityType<ProcessUriHandlerHolder>({ ProcessUriHandlerHolder(it) }) {
    // UNIQUE indexing lets getOrNull find the entity by pid through entity(pidAttr, pid).
    private val pidAttr = requiredTransient<Long>("pid", Indexing.UNIQUE)
    private val handlerAttr = requiredTransient<suspend (URI) -> Unit>("handler")

    context(_: ChangeScope)
    fun register(pid: Long, handler: suspend (URI) -> Unit): ProcessUriHandlerHolder {
      return new {
        it[pidAttr] = pid
        it[handlerAttr] = handler
      }
    }

    fun getOrNull(pid: Long): ProcessUriHandlerHolder? {
      return entity(pidAttr, pid)
    }
  }
}
