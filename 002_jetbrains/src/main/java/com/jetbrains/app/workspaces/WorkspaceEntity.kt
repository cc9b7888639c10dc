/*
 * Base for workspace entities in the rhizome database, with attributes declared separately by each
 * concrete subtype's nested Type. Every property reads through the entity's own Type, so
 * subclasses share accessors but keep distinct attributes. The companion scans all registered
 * Types to list or look up workspaces. The protected fill helper sets fields while an entity is
 * built, and mutators need a ChangeScope context.
 */
package com.jetbrains.app.workspaces

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.serialization.builtins.serializer

abstract class WorkspaceEntity : Entity {

  companion object {

    /**
     * This is recomputed on every access, so types registered later are still picked up.
     */
    private val workspaceTypes: List<Type<*>> get() = EntityType.all().filterIsInstance<Type<*>>()

    fun all(): Collection<WorkspaceEntity> = workspaceTypes.flatMap { it.all() }

    /**
     * Returns the first Type whose unique id index matches, or null when none does.
     */
    fun findById(id: WorkspaceId): WorkspaceEntity? = workspaceTypes.firstNotNullOfOrNull { et ->
      entity(et.idAttr, id)
    }

  }

  @Suppress("UNCHECKED_CAST")
  private val type get() = this[Entity.type] as Type<WorkspaceEntity>
  val id get() = this[type.idAttr]
  val title get() = this[type.titleAttr]
  val location get() = this[type.locationAttr]
  val lastModified get() = this[type.lastModifiedAttr]
  val environment get() = this[type.environmentAttr]
  val icon get() = this[type.iconAttr]
  /**
   * Subclasses override this; the base exposes no roots.
   */
  open val roots: Set<String> get() = emptySet()

  // Only moves the timestamp forward; an unset value is always overwritten.
  context(_: ChangeScope)
  fun updateLastModified(timestamp: Instant?) {
    val lastModified = lastModified
    // Example: with 10:00 stored, passing 09:00 or null writes nothing, while 10:00 or 11:00 is
    // written.
    if (lastModified == null || timestamp != null && lastModified <= timestamp) {
      this[type.lastModifiedAttr] = timestamp
    }
  }

  context(_: ChangeScope)
  fun setIcon(icon: Icon?) {
    this[type.iconAttr] = icon
  }

  abstract class Type<E : WorkspaceEntity>(clazz: KClass<out Type<E>>, cons: (Int) -> E)
    : DurableEntityType<E>(clazz.qualifiedName ?: error("$clazz does not have a qualified name"), "", cons) {

    /**
     * When the builder sets no id, a new UUID v7 is generated.
     */
    val idAttr = requiredValue("id", WorkspaceId.serializer(), Indexing.UNIQUE) { WorkspaceId(Uuid.generateV7()) }
    internal val titleAttr = requiredValue("title", String.serializer())
    internal val locationAttr = requiredValue("location", String.serializer())
    internal val lastModifiedAttr = optionalValue("lastModified", Instant.serializer())
    val environmentAttr = requiredRef<EnvironmentEntity>("environment")
    internal val iconAttr = optionalValue("icon", Icon.serializer())

    protected fun EntityBuilder.Target<E>.fill(
      title: String,
      location: String,
      environment: EnvironmentEntity,
      lastModified: Instant? = null,
      icon: Icon? = null
    ) {
      this[titleAttr] = title
      this[locationAttr] = location
      this[environmentAttr] = environment
      this[lastModifiedAttr] = lastModified
      this[iconAttr] = icon
      // Every built entity is tagged with the daemon storage key for durable persistence.
      this[Durable.storageKeyAttr] = daemonStorageKey
    }
  }
}
