/*
 * Persists one durable record per SSH command, keyed by the pair of connection handle and process
 * id. The companion defines the stored attributes. Inside a ChangeScope, create writes all of
 * them, and find looks a record up by that pair. The instance properties read the stored values
 * back. Only keepAlive can change after creation, through setKeepAlive, which also needs a
 * ChangeScope.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer
import kotlin.time.Instant

internal class SshCommandRecordEntity(override val eid: EID) : Entity {
    companion object : DurableEntityType<SshCommandRecordEntity>(SshCommandRecordEntity::class, ::SshCommandRecordEntity) {
        /**
         * This attribute has a unique index on the (connectionHandle, processId) pair, so find can
         * fetch a record directly; for example, the pair ("h1", "p7") names at most one record.
         */
        private val keyAttr = requiredValue(
            "key",
            PairSerializer(String.serializer(), String.serializer()),
            Indexing.UNIQUE
        )
        private val connectionHandleAttr = requiredValue("connectionHandle", String.serializer())
        private val processIdAttr = requiredValue("processId", String.serializer())
        private val pidAttr = requiredValue("pid", Long.serializer())
        private val processStartInstantAttr = requiredValue("processStartInstant", Instant.serializer())
        private val keepAliveAttr = requiredValue("keepAlive", Boolean.serializer())

        /**
         * Returns null when no record has this pair, and the lookup needs no ChangeScope.
         */
        fun find(connectionHandle: String, processId: String): SshCommandRecordEntity? {
            return entity(keyAttr, connectionHandle to processId)
        }

        context(_: ChangeScope)
        fun create(
            connectionHandle: String,
            processId: String,
            pid: Long,
            processStartInstant: Instant,
            keepAlive: Boolean
        ): SshCommandRecordEntity {
            return new {
                it.set(keyAttr, connectionHandle to processId)
                it.set(connectionHandleAttr, connectionHandle)
                it.set(processIdAttr, processId)
                it.set(pidAttr, pid)
                it.set(processStartInstantAttr, processStartInstant)
                it.set(keepAliveAttr, keepAlive)
                // Tags the entity with the daemon's storage key, so it is stored as a durable
                // entity of that storage.
                it.set(Durable.storageKeyAttr, daemonStorageKey)
            }
        }
    }

    val connectionHandle: String by connectionHandleAttr
    val processId: String by processIdAttr
    val pid: Long by pidAttr
    val processStartInstant: Instant by processStartInstantAttr
    val keepAlive: Boolean by keepAliveAttr

    context(_: ChangeScope)
    fun setKeepAlive(keepAlive: Boolean) {
        set(keepAliveAttr, keepAlive)
    }
}
