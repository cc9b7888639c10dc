// Stand-in: reactive queries over the in-memory entity database (com.jetbrains.rhizomedb), written
// from this program's callers only; it replaces the maker's library, which is not served.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Kernel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** Cardinalities of a query's result: exactly one value, at most one, any number. */
interface Single
interface Maybe
interface Many

/**
 * A read of the database whose values are read again after each committed change. Reading an
 * entity that no longer exists throws [UnsatisfiedMatchException].
 */
class Query<out C, out T> @PublishedApi internal constructor(@PublishedApi internal val produce: () -> List<T>) {
  internal fun valuesIn(db: DB): List<T> = Kernel.readAs(db, produce)
}

/** Thrown (as a cancellation) when an entity that a read or a match needs is gone. */
class UnsatisfiedMatchException(message: String) : CancellationException(message)

/** The result of [fleet.kernel.tryWithEntities]: none when the entities went first. */
class WithMatchResult<out T> internal constructor(internal val value: T?)

fun <T> WithMatchResult<T>.getOrNull(): T? = this.value

fun <T> query(read: () -> T): Query<Single, T> = Query { listOf(read()) }

fun <E : Any> each(entityType: EntityType<E>): Query<Many, E> = Query { entityType.all().toList() }

@JvmName("eachOf")
fun <E : Any> EntityType<E>.each(): Query<Many, E> = each(this)

fun <C, T, R> Query<C, T>.map(transform: (T) -> R): Query<C, R> = Query { produce().map(transform) }

inline fun <reified R> Query<*, *>.filterIsInstance(): Query<Many, R> = Query { produce().filterIsInstance<R>() }

fun <T : Any> Query<Single, T?>.filterNotNullMaybe(): Query<Maybe, T> = Query { produce().filterNotNull() }

/** The query's value now and after each change that alters it or an entity that it holds. */
fun <T> Query<Single, T>.asValuesFlow(): Flow<T> = Kernel.state.map { db -> valuesIn(db).single() to db }
  .distinctUntilChanged { (old, oldDb), (new, db) -> old == new && entitiesIn(new).all { oldDb.entities[it] == db.entities[it] } }
  .map { (value, _) -> value }

/** The entities in a value: itself, or those in its pairs and collections. */
private fun entitiesIn(value: Any?): List<EID> = when (value) {
  is Entity -> listOf(value.eid)
  is Pair<*, *> -> entitiesIn(value.first) + entitiesIn(value.second)
  is Iterable<*> -> value.flatMap(::entitiesIn)
  else -> emptyList()
}

@JvmName("asValuesFlowOf")
fun <T> asValuesFlow(query: Query<Single, T>): Flow<T> = query.asValuesFlow()

suspend fun <T> Query<Single, T>.collect(collector: suspend (T) -> Unit) = asValuesFlow().collect { collector(it) }

/**
 * Runs [body] in its own coroutine for each value of the query, from when the value appears until
 * it is gone (then the coroutine is cancelled with [UnsatisfiedMatchException], and has ended before
 * any later value's coroutine starts). Never returns.
 */
suspend fun <T> Query<*, T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Nothing = supervisorScope {
  val running = HashMap<T, Job>()
  Kernel.state.collect { db ->
    val values = valuesIn(db).toSet()
    running.keys.filter { it !in values }.forEach { gone ->
      running.remove(gone)!!.apply { cancel(UnsatisfiedMatchException("Match is gone")) }.join()
    }
    for (value in values) {
      if (value !in running) running[value] = launch { body(value) }
    }
  }
}

@JvmName("launchOnEachOf")
suspend fun <T> launchOnEach(query: Query<*, T>, body: suspend CoroutineScope.(T) -> Unit): Nothing = query.launchOnEach(body)
