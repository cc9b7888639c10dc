/*
 * Stores running IDE processes as database entities, each keyed by a unique transient pid and
 * holding a mode and a reference to its IDE. createOrUpdate needs a ChangeScope: it looks up an
 * existing process by pid and updates it, or creates a new one. getForIde returns every process
 * that references a given IDE.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set

internal class IntellijIdeProcess(override val eid: EID): Entity {
    companion object : EntityType<IntellijIdeProcess>(IntellijIdeProcess::class, ::IntellijIdeProcess) {
        /**
         * UNIQUE indexing lets entity(processIdAttr, pid) resolve a pid to at most one process.
         */
        private val processIdAttr = requiredTransient<Long>("pid", Indexing.UNIQUE)
        private val modeAttr = requiredTransient<IntellijAppMode>("mode")
        private val ideRefAttr = requiredRef<IntellijIde>("ide")

        //@formatter:off
        context(_: ChangeScope)
        /**
         * When the pid already exists, only the mode is overwritten, and the stored ide reference
         * stays as it was even if a different ide is passed.
         */
        fun createOrUpdate(ide: IntellijIde, pid: Long, mode: IntellijAppMode): IntellijIdeProcess = entity(processIdAttr, pid)?.also {
            set(it, modeAttr, mode)
        } ?: new {
            it[processIdAttr] = pid
            it[modeAttr] = mode
            it[ideRefAttr] = ide
        }

        fun getForIde(ide: IntellijIde): Set<IntellijIdeProcess> = entities(ideRefAttr, ide)
        //@formatter:on

    }

    val pid: Long by processIdAttr
    val mode: IntellijAppMode by modeAttr
    val ide: IntellijIde  by ideRefAttr

}
