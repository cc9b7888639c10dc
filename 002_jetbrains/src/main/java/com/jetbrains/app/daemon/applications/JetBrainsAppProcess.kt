/*
 * Records running app processes as transient entities keyed by pid. register creates one inside a
 * change scope, and getAny returns an arbitrary registered one, or null when none exist.
 */
package com.jetbrains.app.daemon.applications

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

internal class JetBrainsAppProcess(override val eid: Int) : Entity {
  companion object : EntityType<JetBrainsAppProcess>(JetBrainsAppProcess::class, ::JetBrainsAppProcess) {
    /**
     * The unique index lets each pid belong to at most one entity.
     */
    val pidAttr = requiredTransient<Long>("pid", Indexing.UNIQUE)

    context(_: ChangeScope)
    fun register(pid: Long): JetBrainsAppProcess {
      return new_ {
        it[pidAttr] = pid
      }
    }

    fun getAny(): JetBrainsAppProcess? {
      return all().firstOrNull()
    }
  }

  val pid: Long by pidAttr
}
