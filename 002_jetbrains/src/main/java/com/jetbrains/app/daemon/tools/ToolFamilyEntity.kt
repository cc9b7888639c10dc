/*
 * Keeps a registry of tool family providers in the entity database: register stores each provider
 * keyed by its family inside a change scope, and later reads find one provider by family or list
 * them all.
 */
package com.jetbrains.app.daemon.tools

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity

/**
 * One entity per [ToolFamilyProvider], carrying the provider reference as a
 * transient attribute keyed by its unique tool family.
 */
class ToolFamilyEntity(override val eid: EID) : Entity {
  val provider: ToolFamilyProvider<*> by providerAttr

  companion object : EntityType<ToolFamilyEntity>(ToolFamilyEntity::class, ::ToolFamilyEntity) {
    /**
     * The unique index lets getForFamily resolve an entity directly from a family string.
     */
    private val familyKeyAttr = requiredTransient<String>("family", Indexing.UNIQUE)
    private val providerAttr = requiredTransient<ToolFamilyProvider<*>>("provider")

    /**
     * Registration needs a ChangeScope context, so callers must invoke it inside a change.
     */
    context(_: ChangeScope)
    fun register(provider: ToolFamilyProvider<*>) {
      new {
        it.set(familyKeyAttr, provider.toolFamily)
        it.set(providerAttr, provider)
      }
    }

    fun getForFamily(family: String): ToolFamilyProvider<*>? {
      // Returns null when no provider registered this family.
      return familyKeyAttr.entity(family)?.provider
    }

    fun allProviders(): List<ToolFamilyProvider<*>> {
      return all().map { it.provider }
    }
  }
}
