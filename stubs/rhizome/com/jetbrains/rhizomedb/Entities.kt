// Stand-in: a small in-memory entity database written from this program's callers only; it
// replaces the maker's library, which is not served. Entity types, attributes, lookups and reads.
@file:Suppress("UNCHECKED_CAST")

package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

typealias EID = Int

interface Entity {
  val eid: EID

  /** Writes a value of this entity: `entity[attr] = v`, `entity.set(attr, v)`. */
  context(scope: ChangeScope)
  operator fun <V> set(attr: EntityAttribute<V, *>, value: V) = scope.set(this, attr, value)

  companion object {
    /** The entity's type: its value is the [EntityType] object. */
    val type: Attributes.Required<EntityType<*>, Entity> =
      Attributes.Required("entity/type", Schema.of(required = true, ref = true), null, null)
    val Type: Attributes.Required<EntityType<*>, Entity>
      @JvmName("getTypeAttr") get() = type
    /** The entity object itself; it is made from the type and holds no value in the database. */
    val entityObject: Attributes.Required<Entity, Entity> =
      Attributes.Required("entity/object", Schema.of(required = true), null, null)
  }
}

/** An entity told of its deletion: [onRetract] runs inside the change, its callback after it. */
interface RetractableEntity : Entity {
  fun onRetract(): Callback

  fun interface Callback {
    fun run()
  }
}

enum class Indexing { UNIQUE, INDEXED }

enum class RefFlags {
  /** Deleting the entity that holds the reference deletes the referenced entity too. */
  CASCADE_DELETE,
  /** Deleting the referenced entity deletes the entity that holds the reference. */
  CASCADE_DELETE_BY,
  UNIQUE,
}

/**
 * A kind of entity and the attributes it declares. Each type is registered under its ident when
 * it is created; its companion is the type of all types, so `EntityType.all()` lists them.
 */
abstract class EntityType<E : Any> internal constructor(givenIdent: String?, private val cons: (EID) -> E) {
  constructor(entityClass: KClass<E>, cons: (EID) -> E) : this(entityClass.qualifiedName, cons)
  constructor(cons: (EID) -> E) : this(null as String?, cons)

  internal val ident: String = givenIdent ?: javaClass.name
  internal val eid: EID = Registry.register(this)
  internal val attributes = ArrayList<EntityAttribute<*, *>>()

  internal fun construct(eid: EID): E = cons(eid)

  open fun all(): Set<E> =
    Kernel.read().entities.entries
      .filter { (_, values) -> values[Entity.type.attr.eid] == eid }
      .mapTo(LinkedHashSet()) { (entity, _) -> entityOf(entity) as E }

  fun singleOrNull(): E? = all().singleOrNull()

  fun single(): E = all().single()

  context(scope: ChangeScope)
  fun new(block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E = new(scope, block)

  @JvmName("newIn")
  fun new(scope: ChangeScope, block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E =
    scope.impl.create(this, block)

  context(scope: ChangeScope)
  fun new_(block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E = new(scope, block)

  @JvmName("new_In")
  fun new_(scope: ChangeScope, block: EntityBuilder.Target<E>.(EntityBuilder.Target<E>) -> Unit): E = new(scope, block)

  protected fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null, default: (() -> T)? = null): Required<T> =
    Required(name, Schema.of(required = true, indexing = indexing), serializer, default)

  protected fun <T> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null): Optional<T> =
    Optional(name, Schema.of(indexing = indexing), serializer)

  protected fun <T> manyValues(name: String, serializer: KSerializer<T>): Attributes.Many<T, E> =
    Attributes.Many<T, E>("$ident/$name", Schema.of(many = true), serializer).also { attributes += it }

  protected fun <T> requiredTransient(name: String, indexing: Indexing? = null): Required<T> =
    Required(name, Schema.of(required = true, indexing = indexing), null, null)

  protected fun <T> optionalTransient(name: String, indexing: Indexing? = null): Optional<T> =
    Optional(name, Schema.of(indexing = indexing), null)

  /**
   * A reference loads the class of its target, so that the target's type is registered: stored
   * entities of a type saved under an ident that is no class name can then be read.
   */
  protected inline fun <reified T : Any> requiredRef(name: String, vararg flags: RefFlags): Required<T> = ref(T::class.java, name, true, flags)

  protected inline fun <reified T : Any> optionalRef(name: String, vararg flags: RefFlags): Optional<T> = ref(T::class.java, name, false, flags)

  @PublishedApi
  internal fun <A> ref(target: Class<*>, name: String, required: Boolean, flags: Array<out RefFlags>): A {
    Class.forName(target.name, true, target.classLoader)
    val schema = Schema.of(required = required, ref = true, flags = flags)
    @Suppress("UNCHECKED_CAST")
    return (if (required) Required<Any>(name, schema, null, null) else Optional<Any>(name, schema, null)) as A
  }

  inner class Required<T> internal constructor(name: String, schema: Schema, serializer: KSerializer<*>?, default: (() -> T)?) :
    Attributes.Required<T, E>("$ident/$name", schema, serializer, default) {
    init {
      attributes += this
    }
  }

  inner class Optional<T> internal constructor(name: String, schema: Schema, serializer: KSerializer<*>?) :
    Attributes.Optional<T, E>("$ident/$name", schema, serializer) {
    init {
      attributes += this
    }
  }

  /** The type of all entity types. */
  companion object : EntityType<EntityType<*>>("EntityType", { Registry.types.getValue(it) }) {
    override fun all(): Set<EntityType<*>> = Registry.types.values.toSet()
  }
}

/**
 * An attribute of entities: [V] is what reading it gives (`T`, `T?` or `Set<T>`), [E] the entity type
 * that declares it. Values without a serializer are transient: they are never saved.
 */
sealed class EntityAttribute<V, out E>(
  val ident: String,
  internal val schema: Schema,
  internal val serializer: KSerializer<*>?,
  internal val default: (() -> Any?)?,
) {
  val attr: Attribute<V> = Attribute(Registry.eid(ident))

  init {
    Registry.attributes[attr.eid] = this
  }

  /** What a read gives for the stored value, null when there is none. */
  internal abstract fun fromStored(stored: Any?): V

  /** What is stored for a written value, null to remove the value. */
  internal abstract fun toStored(value: V): Any?

  internal fun decode(stored: Any): Any? =
    if (schema.isRef) entityOf(stored as EID) else normal(stored)

  /** A value loaded from a snapshot stays JSON until its attribute reads it. */
  internal fun normal(stored: Any): Any =
    if (stored is JsonElement && serializer != null) dbJson.decodeFromJsonElement(serializer, stored)!! else stored

  internal fun encode(value: Any): Any = if (schema.isRef) (value as Entity).eid else value

  operator fun getValue(thisRef: Entity, property: KProperty<*>): V = thisRef[this]
}

object Attributes {
  open class Required<T, out E> internal constructor(ident: String, schema: Schema, serializer: KSerializer<*>?, default: (() -> T)?) :
    EntityAttribute<T, E>(ident, schema, serializer, default) {
    override fun fromStored(stored: Any?): T = decode(stored ?: error("$ident is not set")) as T
    override fun toStored(value: T): Any? = encode(value as Any)
  }

  open class Optional<T, out E> internal constructor(ident: String, schema: Schema, serializer: KSerializer<*>?) :
    EntityAttribute<T?, E>(ident, schema, serializer, null) {
    override fun fromStored(stored: Any?): T? = stored?.let(::decode) as T?
    override fun toStored(value: T?): Any? = value?.let(::encode)
  }

  open class Many<T, out E> internal constructor(ident: String, schema: Schema, serializer: KSerializer<*>?) :
    EntityAttribute<Set<T>, E>(ident, schema, serializer, null) {
    override fun fromStored(stored: Any?): Set<T> =
      (stored as Set<*>?)?.mapTo(LinkedHashSet()) { decode(it!!) as T } ?: emptySet()
    override fun toStored(value: Set<T>): Any? = value.mapTo(LinkedHashSet()) { encode(it as Any) }.ifEmpty { null }
  }
}

object EntityBuilder {
  /** The entity that a `new` or `upsert` block fills: `this[attr] = v`, `it[attr] = v` or `set(attr, v)`. */
  class Target<E> internal constructor(private val eid: EID, private val mut: Mut) {
    operator fun <V> set(attr: EntityAttribute<V, *>, value: V) = mut.set(eid, attr, value)
  }
}

operator fun <V> Entity.get(attr: EntityAttribute<V, *>): V {
  val values = Kernel.read().entities[eid] ?: throw fleet.kernel.rete.UnsatisfiedMatchException("Entity $eid does not exist")
  return attr.fromStored(values[attr.attr.eid])
}

fun <T> Entity.getOptional(attr: Attributes.Optional<T, *>): T? = this[attr]

@JvmName("getOptionalOf")
fun <T> getOptional(entity: Entity, attr: Attributes.Optional<T, *>): T? = entity[attr]

fun <T> Entity.getMany(attr: Attributes.Many<T, *>): Set<T> = this[attr]

fun Entity.exists(): Boolean = eid in Kernel.read().entities

/** The entities whose [attr] holds [value], in creation order. */
fun <T, E> entities(attr: EntityAttribute<T, E>, value: T): Set<E> {
  val stored = attr.toStored(value) ?: return emptySet()
  return Kernel.read().entities.entries
    .filter { (_, values) -> values[attr.attr.eid]?.let(attr::normal) == stored }
    .mapTo(LinkedHashSet()) { (entity, _) -> entityOf(entity) as E }
}

/** The entity whose [attr] holds [value]: the only one for a unique attribute. */
fun <T, E> entity(attr: EntityAttribute<T, E>, value: T): E? = entities(attr, value).firstOrNull()

@JvmName("entitiesOf")
fun <T, E> EntityAttribute<T, E>.entities(value: T): Set<E> = entities(this, value)

@JvmName("entityOf")
fun <T, E> EntityAttribute<T, E>.entity(value: T): E? = entity(this, value)
