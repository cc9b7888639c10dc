/*
 * Base for environment entities in a rhizome database, where each concrete kind's companion
 * extends Type to declare the shared id, name and provider attributes. Getters read through the
 * entity's own Type, and companion lookups scan every registered Type. Entities are built inside a
 * ChangeScope, with fill setting name, provider and daemon storage key.
 */
package com.jetbrains.app.environments

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import kotlin.reflect.KClass
import kotlin.uuid.Uuid
import kotlinx.serialization.builtins.serializer

abstract class EnvironmentEntity : Entity {
  /**
   * Casts the runtime type so each getter uses the attribute objects of the concrete Type.
   */
  private val type: Type<EnvironmentEntity>
    get() = this[Entity.Type] as Type<EnvironmentEntity>

  val id: EnvironmentId get() = this[type.idAttr]

  val name: String get() = this[type.nameAttr]

  val provider: ProviderEntity get() = this[type.providerAttr]

  companion object {
    private val environmentTypes: List<Type<*>>
      get() = EntityType.all().filterIsInstance<Type<*>>()

    fun all(): Collection<EnvironmentEntity> =
      environmentTypes.flatMap { it.all() }

    fun findById(id: EnvironmentId): EnvironmentEntity? {
      // Types are tried in EntityType.all order; the first unique-index match is returned, or null
      // if no type holds the id.
      for (et in environmentTypes) {
        val entity = entity(et.idAttr, id)
        if (entity != null) {
          return entity
        }
      }
      return null
    }
  }

  abstract class Type<E : EnvironmentEntity>(
    clazz: KClass<out Type<E>>,
    cons: (Int) -> E,
  ) : DurableEntityType<E>(
    checkNotNull(clazz.qualifiedName) { "$clazz does not have a qualified name" },
    "",
    cons,
  ) {

    // fill never sets id, so this generator supplies a fresh v7 UUID.
    val idAttr: Required<EnvironmentId> = requiredValue(
      "id",
      EnvironmentId.serializer(),
      Indexing.UNIQUE,
      { EnvironmentId(Uuid.generateV7()) },
    )
    internal val nameAttr: Required<String> = requiredValue(
      "name",
      String.serializer(),
    )

    internal val providerAttr: Required<ProviderEntity> = requiredRef("provider")

    context(_: ChangeScope)
    fun EntityBuilder.Target<E>.fill(name: String, provider: ProviderEntity) {
      this[nameAttr] = name
      this[providerAttr] = provider
      this[Durable.storageKeyAttr] = daemonStorageKey
    }
  }
}
