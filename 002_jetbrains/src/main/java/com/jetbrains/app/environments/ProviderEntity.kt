/*
 * Durable entity for environment providers, identified by a unique ProviderId and carrying a name;
 * the companion creates or updates providers and finds them by id.
 */
package com.jetbrains.app.environments

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.upsert as upsertEntity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

class ProviderEntity(override val eid: Int) : Entity {
  companion object : DurableEntityType<ProviderEntity>(ProviderEntity::class, ::ProviderEntity) {
    private val idAttr: Required<ProviderId> = requiredValue(
      "id",
      ProviderId.serializer(),
      Indexing.UNIQUE,
    )

    private val nameAttr: Required<String> = requiredValue(
      "name",
      String.serializer(),
    )

    context(_: ChangeScope)
    fun upsert(id: ProviderId, name: String): ProviderEntity {
      // Matches on the unique id attribute, so repeated calls with one id keep a single entity;
      // the block sets the name and daemon storage key.
      return upsertEntity(this, idAttr, id) {
        it[nameAttr] = name
        it[Durable.storageKeyAttr] = daemonStorageKey
      }
    }

    /**
     * Returns null when no provider has this id.
     */
    fun find(id: ProviderId): ProviderEntity? = entity(idAttr, id)
  }

  val id: ProviderId by idAttr
  val name: String by nameAttr
}
