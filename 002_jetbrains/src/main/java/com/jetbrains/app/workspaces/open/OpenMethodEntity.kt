/*
 * Models the ways to open a workspace as durable entities, with one entity type per kind. A kind
 * supplies a Type subclass, and the shared id, title and icon getters read that entity's own Type
 * attributes, so they work for every kind. The companion finds the kinds by scanning all
 * registered entity types for Type instances. Subclasses create entities by calling fill inside a
 * builder, which also ties the entity to the daemon's storage key.
 */
package com.jetbrains.app.workspaces.open

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.workspaces.Icon
import com.jetbrains.app.workspaces.WorkspaceEntity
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

/** A way to open a workspace, such as a local IDE; each kind declares its own companion Type. */
abstract class OpenMethodEntity : Entity {

  companion object {

    /**
     * Recomputed on every access, so a kind registered later is still found.
     */
    private val openMethodTypes: List<Type<*>> get() = EntityType.all().filterIsInstance<Type<*>>()

    fun all(): Collection<OpenMethodEntity> = openMethodTypes.flatMap { it.all() }

    /**
     * Ids are unique within a type, so this returns the first kind that holds the id, or null when
     * none does.
     */
    fun findById(id: OpenMethodId): OpenMethodEntity? = openMethodTypes.firstNotNullOfOrNull { et ->
      entity(et.idAttr, id)
    }
  }

  /**
   * The unchecked cast lets the getters below resolve the attributes of the concrete kind this
   * entity was created with.
   */
  @Suppress("UNCHECKED_CAST")
  private val type get() = this[Entity.type] as Type<OpenMethodEntity>
  val id get() = this[type.idAttr]
  val title get() = this[type.titleAttr]
  val icon get() = this[type.iconAttr]

  abstract suspend fun canOpen(workspace: WorkspaceEntity): Boolean

  /** True when the workspace was handed to the method's tool. */
  abstract suspend fun open(workspace: WorkspaceEntity): Boolean

  abstract class Type<E : OpenMethodEntity>(clazz: KClass<out Type<E>>, cons: (Int) -> E)
    : DurableEntityType<E>(clazz.qualifiedName ?: error("$clazz does not have a qualified name"), "", cons) {

    /**
     * When a builder sets no id, a new time-ordered v7 UUID is generated.
     */
    val idAttr = requiredValue("id", OpenMethodId.serializer(), Indexing.UNIQUE) { OpenMethodId(Uuid.generateV7()) }
    internal val titleAttr = requiredValue("title", String.serializer())
    internal val iconAttr = optionalValue("icon", Icon.serializer())

    protected fun EntityBuilder.Target<E>.fill(title: String, icon: Icon?) {
      this[titleAttr] = title
      this[iconAttr] = icon
      this[Durable.storageKeyAttr] = daemonStorageKey
    }
  }
}
