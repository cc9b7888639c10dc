// Stand-in: the kernel of the in-memory entity database (com.jetbrains.rhizomedb), written from this
// program's callers only; it replaces the maker's library, which is not served.
package fleet.kernel

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Kernel
import com.jetbrains.rhizomedb.Schema
import com.jetbrains.rhizomedb.exists
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.WithMatchResult
import fleet.util.UID
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/**
 * Runs [block] as one transaction: its writes are seen by reads on this thread at once, and by all
 * others (and by reactive queries) when it returns. An exception drops them all.
 */
suspend fun <T> change(block: ChangeScope.() -> T): T = Kernel.change(block)

/** The storage a durable entity is saved to (see [withStorage]). */
@Serializable
@JvmInline
value class StorageKey(val name: String)

/** An entity type whose entities have a [Durable.id] and are saved when their [Durable.storageKeyAttr] is set. */
abstract class DurableEntityType<E : Any> : EntityType<E> {
  constructor(entityClass: KClass<E>, cons: (EID) -> E) : super(entityClass, cons)
  constructor(ident: String, module: String, cons: (EID) -> E) : super(ident, cons)
}

object Durable {
  val id: Attributes.Required<UID, Entity> = Attributes.Required("durable/id", Schema.of(required = true), null, null)
  val storageKeyAttr: Attributes.Optional<StorageKey, Entity> =
    Attributes.Optional("durable/storageKey", Schema.of(), StorageKey.serializer())
}

/** Runs [block] while [entities] exist; it is cancelled with [UnsatisfiedMatchException] when one goes. */
internal suspend fun <T> withEntities(entities: List<Entity>, block: suspend CoroutineScope.() -> T): T = coroutineScope {
  fun gone(): Boolean = entities.any { !it.exists() }
  if (gone()) throw UnsatisfiedMatchException("Entity does not exist: $entities")
  val work = async { block() }
  val watch = launch {
    Kernel.state.first { db -> Kernel.readAs(db, ::gone) }
    work.cancel(UnsatisfiedMatchException("Entity was deleted: $entities"))
  }
  try {
    work.await()
  }
  finally {
    watch.cancel()
  }
}

/** The result of [block], or none when one of [entities] is missing or goes before it ends. */
suspend fun <T> tryWithEntities(vararg entities: Entity, block: suspend CoroutineScope.() -> T): WithMatchResult<T> =
  try {
    WithMatchResult(withEntities(entities.asList(), block))
  }
  catch (e: UnsatisfiedMatchException) {
    currentCoroutineContext().ensureActive()
    WithMatchResult(null)
  }

/** Runs [block] while this entity exists, and deletes the entity when it ends. */
suspend fun <E : Entity, T> E.useEntity(block: suspend CoroutineScope.(E) -> T): T =
  try {
    withEntities(listOf(this)) { block(this@useEntity) }
  }
  finally {
    withContext(NonCancellable) {
      change {
        if (this@useEntity.exists()) delete(this@useEntity)
      }
    }
  }

@JvmName("useEntityOf")
suspend fun <E : Entity, T> useEntity(entity: E, block: suspend CoroutineScope.(E) -> T): T = entity.useEntity(block)

/** Suspends until [read] gives a value, reading again after each change. */
suspend fun <T : Any> waitForNotNull(read: () -> T?): T =
  Kernel.state.map { db -> Kernel.readAs(db, read) }.filterNotNull().first()
