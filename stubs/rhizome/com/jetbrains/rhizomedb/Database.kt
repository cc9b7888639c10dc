// Stand-in: a small in-memory entity database written from this program's callers only; it
// replaces the maker's library, which is not served. The store, its changes and its low-level reads.
@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.rhizomedb

import fleet.kernel.DurableEntityType
import fleet.kernel.Durable
import fleet.util.UID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class InternalRhizomeDbApi

/** The JSON format of stored values. */
val dbJson: Json = Json

enum class Cardinality { One, Many }

/** An attribute's kind as one int, the form that snapshots keep. */
@JvmInline
value class Schema(val asInt: Int) {
  val cardinality: Cardinality get() = if (asInt and MANY != 0) Cardinality.Many else Cardinality.One
  val isRef: Boolean get() = asInt and REF != 0
  val required: Boolean get() = asInt and REQUIRED != 0
  internal val unique: Boolean get() = asInt and UNIQUE != 0
  internal val cascadeDelete: Boolean get() = asInt and CASCADE_DELETE != 0
  internal val cascadeDeleteBy: Boolean get() = asInt and CASCADE_DELETE_BY != 0

  internal companion object {
    const val MANY = 1
    const val REF = 2
    const val REQUIRED = 4
    const val UNIQUE = 8
    const val INDEXED = 16
    const val CASCADE_DELETE = 32
    const val CASCADE_DELETE_BY = 64

    fun of(required: Boolean = false, ref: Boolean = false, many: Boolean = false, indexing: Indexing? = null, flags: Array<out RefFlags> = emptyArray()): Schema =
      Schema(
        (if (many) MANY else 0) or (if (ref) REF else 0) or (if (required) REQUIRED else 0) or
          when (indexing) { Indexing.UNIQUE -> UNIQUE; Indexing.INDEXED -> INDEXED; null -> 0 } or
          flags.fold(0) { bits, flag ->
            bits or when (flag) { RefFlags.CASCADE_DELETE -> CASCADE_DELETE; RefFlags.CASCADE_DELETE_BY -> CASCADE_DELETE_BY; RefFlags.UNIQUE -> UNIQUE }
          }
      )
  }
}

/** An attribute by its entity id; its schema comes from its declaration or from a loaded snapshot. */
@JvmInline
value class Attribute<T>(val eid: EID) {
  val schema: Schema get() = Registry.schema(eid)
}

class Datom(val eid: EID, val attr: Attribute<*>, val value: Any)

/** A readable state: the committed [DB] or the working copy [Mut] of a change. */
sealed class Q {
  /** Entity id to its values by attribute id; a many-valued attribute holds a set. */
  internal abstract val entities: Map<EID, Map<EID, Any>>
}

class DB internal constructor(override val entities: Map<EID, Map<EID, Any>>) : Q()

open class DbContext<out T : Q>(val impl: T)

/** Runs [block] reading [db], as of the moment it was committed. */
fun <T> asOf(db: DB, block: DbContext<Q>.() -> T): T = Kernel.readAs(db) { DbContext<Q>(db).block() }

fun DbContext<Q>.entityType(eid: EID): EID? = impl.entities[eid]?.get(Entity.type.attr.eid) as EID?

fun DbContext<Q>.entityTypeIdent(typeEid: EID): String? = Registry.ident(typeEid)

fun DbContext<Q>.attributeIdent(attr: Attribute<*>): String? = Registry.ident(attr.eid)

fun <T> DbContext<Q>.getOne(eid: EID, attr: Attribute<T>): T? = impl.entities[eid]?.get(attr.eid) as T?

/** Write scope of [fleet.kernel.change]; the same writes exist as `context(_: ChangeScope)` functions. */
class ChangeScope internal constructor(mut: Mut) : DbContext<Mut>(mut) {
  operator fun <V> set(entity: Entity, attr: EntityAttribute<V, *>, value: V) = impl.set(entity.eid, attr, value)

  fun delete(entity: Entity) = impl.delete(entity.eid)

  /** Fills the entity whose [attr] holds [value], or a new one with that value. */
  fun <T, E : Any> upsert(entityType: EntityType<E>, attr: EntityAttribute<T, E>, value: T, block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E {
    val existing = entity(attr, value) ?: return impl.create(entityType) { it[attr] = value; block(it) }
    val target = EntityBuilder.Target<E>((existing as Entity).eid, impl)
    target.block(target)
    return existing
  }
}

@JvmName("setIn")
context(scope: ChangeScope)
fun <V> set(entity: Entity, attr: EntityAttribute<V, *>, value: V) = scope.set(entity, attr, value)

@JvmName("setWith")
fun <V> set(scope: ChangeScope, entity: Entity, attr: EntityAttribute<V, *>, value: V) = scope.set(entity, attr, value)

@JvmName("deleteWith")
fun delete(scope: ChangeScope, entity: Entity) = scope.delete(entity)

@JvmName("deleteThis")
context(scope: ChangeScope)
fun Entity.delete() = scope.delete(this)

context(scope: ChangeScope)
fun <T, E : Any> upsert(entityType: EntityType<E>, attr: EntityAttribute<T, E>, value: T, block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E =
  scope.upsert(entityType, attr, value, block)

/** The working copy of one change: values are copied on first write and become the next [DB]. */
class Mut internal constructor(base: DB) : Q() {
  val defaultPart: Int = 0
  override val entities = LinkedHashMap(base.entities)
  private val copied = HashSet<EID>()
  internal val callbacks = ArrayList<RetractableEntity.Callback>()
  internal val deleted = HashSet<EID>()

  internal fun values(eid: EID): MutableMap<EID, Any> =
    if (copied.add(eid)) LinkedHashMap(entities[eid].orEmpty()).also { entities[eid] = it }
    else entities.getValue(eid) as MutableMap<EID, Any>

  internal fun <V> set(eid: EID, attr: EntityAttribute<V, *>, value: V) {
    check(eid in entities) { "Entity $eid does not exist" }
    val stored = attr.toStored(value)
    if (stored == null) {
      values(eid).remove(attr.attr.eid)
      return
    }
    if (attr.schema.unique) {
      val taken = entities.any { (other, values) -> other != eid && values[attr.attr.eid]?.let(attr::normal) == stored }
      check(!taken) { "${attr.ident}: the unique value $value is already taken" }
    }
    values(eid)[attr.attr.eid] = stored
  }

  internal fun <E : Any> create(type: EntityType<E>, block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E {
    val eid = Registry.newEid()
    values(eid)[Entity.type.attr.eid] = type.eid
    if (type is DurableEntityType<*>) values(eid)[Durable.id.attr.eid] = UID.random()
    val target = EntityBuilder.Target<E>(eid, this)
    target.block(target)
    for (attr in type.attributes) {
      if (attr.schema.required && attr.attr.eid !in entities.getValue(eid)) {
        val default = attr.default ?: error("${attr.ident} is required")
        set(eid, attr as EntityAttribute<Any?, *>, default())
      }
    }
    return entityOf(eid) as E
  }

  /**
   * Deletes the entity with those that go with it: the targets of its cascading refs, and those
   * that refer to it by a cascading or required ref. Optional refs to them are removed.
   */
  internal fun delete(root: EID) {
    val doomed = LinkedHashSet<EID>()
    val work = ArrayDeque(listOf(root))
    while (work.isNotEmpty()) {
      val eid = work.removeFirst()
      if (eid !in entities || !doomed.add(eid)) continue
      for ((attr, value) in entities.getValue(eid)) {
        if (Registry.schema(attr).run { isRef && cascadeDelete }) work += refs(value)
      }
      for ((other, values) in entities) {
        for ((attr, value) in values) {
          val schema = Registry.schema(attr)
          if (schema.isRef && (schema.cascadeDeleteBy || schema.required) && eid in refs(value)) work += other
        }
      }
    }
    for (eid in doomed) {
      val entity = if (Registry.types[entities.getValue(eid)[Entity.type.attr.eid] as EID] != null) entityOf(eid) else null
      if (entity is RetractableEntity) callbacks += entity.onRetract()
    }
    doomed.forEach(entities::remove)
    for ((other, values) in entities.entries.toList()) {
      for ((attr, value) in values.entries.toList()) {
        if (!Registry.schema(attr).isRef || refs(value).none(doomed::contains)) continue
        val left = refs(value).filterNot(doomed::contains)
        if (value is Set<*> && left.isNotEmpty()) values(other)[attr] = left.toSet() else values(other).remove(attr)
      }
    }
    deleted += doomed
  }

  private fun refs(value: Any): Collection<EID> = if (value is Set<*>) value as Set<EID> else listOf(value as EID)
}

/** Entity types and attributes by ident, and the ids they have in this process. */
internal object Registry {
  private val nextEid = AtomicInteger(1)
  private val eids = ConcurrentHashMap<String, EID>()
  private val idents = ConcurrentHashMap<EID, String>()
  val types = ConcurrentHashMap<EID, EntityType<*>>()
  val attributes = ConcurrentHashMap<EID, EntityAttribute<*, *>>()
  /** Schemas of attributes known only from a loaded snapshot. */
  val loadedSchemas = ConcurrentHashMap<EID, Int>()

  fun newEid(): EID = nextEid.getAndIncrement()

  fun eid(ident: String): EID = eids.computeIfAbsent(ident) { newEid().also { eid -> idents[eid] = ident } }

  fun ident(eid: EID): String? = idents[eid]

  fun schema(eid: EID): Schema = attributes[eid]?.schema ?: Schema(loadedSchemas[eid] ?: 0)

  fun register(type: EntityType<*>): EID {
    val eid = eid(type.ident)
    types[eid] = type
    Kernel.touch()
    return eid
  }
}

/** The committed state, the change lock, and what a read on this thread sees. */
internal object Kernel {
  private val lock = Any()
  val state = MutableStateFlow(DB(emptyMap()))
  private val reading = ThreadLocal<Q?>()
  private val instances = ConcurrentHashMap<EID, Any>()

  fun read(): Q = reading.get() ?: state.value

  fun <T> readAs(q: Q, block: () -> T): T {
    val previous = reading.get()
    reading.set(q)
    try {
      return block()
    }
    finally {
      reading.set(previous)
    }
  }

  fun <T> change(block: ChangeScope.() -> T): T {
    val (result, mut) = synchronized(lock) {
      val mut = Mut(state.value)
      val result = readAs(mut) { ChangeScope(mut).block() }
      state.value = DB(mut.entities)
      result to mut
    }
    mut.deleted.forEach(instances::remove)
    mut.callbacks.forEach { it.run() }
    return result
  }

  /** Makes reactive reads run again, as a new type may change what they give. */
  fun touch() = state.update { DB(it.entities) }

  fun entity(eid: EID): Any = Registry.types[eid] ?: instances[eid] ?: run {
    val typeEid = read().entities[eid]?.get(Entity.type.attr.eid)
                  ?: throw fleet.kernel.rete.UnsatisfiedMatchException("Entity $eid does not exist")
    val type = Registry.types[typeEid] ?: error("Entity type ${Registry.ident(typeEid as EID)} is not loaded")
    instances.putIfAbsent(eid, type.construct(eid)) ?: instances.getValue(eid)
  }
}

/** The one object of the entity [eid] (or the type object, for a type's id). */
internal fun entityOf(eid: EID): Any = Kernel.entity(eid)
