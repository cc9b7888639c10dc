// Stand-in: durable snapshots of the in-memory entity database, written from this program's callers
// only (app/daemon/rhizome/Storage.kt); it replaces the maker's library, which is not served.
@file:Suppress("UNCHECKED_CAST")

package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Cardinality
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.InternalRhizomeDbApi
import com.jetbrains.rhizomedb.Kernel
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.Registry
import com.jetbrains.rhizomedb.impl.attributeSerializer
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement

/** Durable entities as loaded from a file: each by its [UID], with its attributes by ident. */
class DurableSnapshot(val entities: List<DurableEntity>) {
  data class Attr(val ident: String, val schema: Int)

  class DurableEntity(val uid: UID, val attributes: Map<Attr, OneOrMany>)

  class VersionedValue(val value: DurableDbValue, val version: Int)

  sealed class OneOrMany {
    class One(val value: VersionedValue) : OneOrMany()
    class Many(val values: List<VersionedValue>) : OneOrMany()
  }

  companion object {
    val empty = DurableSnapshot(emptyList())
  }
}

sealed class DurableDbValue {
  class Scalar(val json: Lazy<JsonElement>) : DurableDbValue()
  class EntityRef(val uid: UID) : DurableDbValue()
  class EntityTypeRef(val ident: String) : DurableDbValue()
}

/** The attribute that holds each durable entity's [UID]. */
fun uidAttribute(): Attribute<UID> = Attribute(Durable.id.attr.eid)

@OptIn(InternalRhizomeDbApi::class)
fun requireSerializer(attr: Attribute<*>): KSerializer<Any?> =
  attributeSerializer(attr) as KSerializer<Any?>? ?: error("No serializer for ${Registry.ident(attr.eid)}")

/** The entities saved under [storageKey], each with its datoms (one per value of a many-valued attribute). */
fun selectEntityDatomsToStore(db: DbContext<Q>, storageKey: StorageKey): Iterator<Pair<EID, List<Datom>>> =
  db.impl.entities.asSequence()
    .filter { (_, values) -> values[Durable.storageKeyAttr.attr.eid]?.let(Durable.storageKeyAttr::normal) == storageKey }
    .map { (eid, values) ->
      eid to values.flatMap { (attr, value) ->
        val each = if (Registry.schema(attr).cardinality == Cardinality.Many) value as Set<Any> else listOf(value)
        each.map { Datom(eid, Attribute<Any>(attr), it) }
      }
    }
    .iterator()

/**
 * Adds the snapshot's entities to the database. Stored values stay JSON until their attribute reads
 * them; the classes of stored types are loaded first, so that types such as workspace kinds are
 * listed by `EntityType.all()` even before the program touches them. There is one partition.
 */
fun ChangeScope.applyDurableSnapshotWithPartitions(snapshot: DurableSnapshot, partition: (UID) -> Int) {
  val typeIdents = snapshot.entities.flatMap { it.attributes.values }
    .mapNotNull { ((it as? DurableSnapshot.OneOrMany.One)?.value?.value as? DurableDbValue.EntityTypeRef)?.ident }
  typeIdents.distinct().forEach(::loadTypeClass)
  val byUid = impl.entities.entries
    .mapNotNull { (eid, values) -> (values[Durable.id.attr.eid] as UID?)?.let { it to eid } }.toMap()
  val eids = snapshot.entities.associate { it.uid to (byUid[it.uid] ?: Registry.newEid()) }
  for (entity in snapshot.entities) {
    partition(entity.uid)
    val values = impl.values(eids.getValue(entity.uid))
    values[Durable.id.attr.eid] = entity.uid
    for ((attr, value) in entity.attributes) {
      val attrEid = Registry.eid(attr.ident)
      Registry.loadedSchemas[attrEid] = attr.schema
      fun stored(versioned: DurableSnapshot.VersionedValue): Any = when (val v = versioned.value) {
        is DurableDbValue.Scalar -> v.json.value
        is DurableDbValue.EntityRef -> eids[v.uid] ?: byUid[v.uid] ?: error("No entity ${v.uid}")
        is DurableDbValue.EntityTypeRef -> Registry.eid(v.ident)
      }
      values[attrEid] = when (value) {
        is DurableSnapshot.OneOrMany.One -> stored(value.value)
        is DurableSnapshot.OneOrMany.Many -> value.values.mapTo(LinkedHashSet(), ::stored)
      }
    }
  }
}

private fun loadTypeClass(ident: String) {
  for (name in listOf(ident, ident.removeSuffix(".Companion"))) {
    try {
      Class.forName(name, true, Entity::class.java.classLoader)
      return
    }
    catch (_: ClassNotFoundException) {
    }
  }
}

/**
 * Runs [block] with the entities saved under [storageKey]: [load]s and [apply]s them first, [save]s
 * [autoSaveDebounceMs] after the last of a burst of changes and once more at the end, and then drops
 * them from the database.
 */
suspend fun <T> withStorage(
  storageKey: StorageKey,
  autoSaveDebounceMs: Long,
  load: () -> DurableSnapshot?,
  apply: ChangeScope.(DurableSnapshot) -> Unit,
  save: (DB) -> Unit,
  block: suspend CoroutineScope.() -> T,
): T {
  val snapshot = withContext(Dispatchers.IO) { load() }
  if (snapshot != null) change { apply(snapshot) }
  try {
    return coroutineScope {
      val loaded = Kernel.state.value
      val autoSave = launch {
        Kernel.state.filter { it !== loaded }.collectLatest { db ->
          delay(autoSaveDebounceMs)
          withContext(NonCancellable + Dispatchers.IO) { save(db) }
        }
      }
      try {
        block()
      }
      finally {
        autoSave.cancel()
      }
    }
  }
  finally {
    withContext(NonCancellable) {
      withContext(Dispatchers.IO) { save(Kernel.state.value) }
      change {
        impl.entities.filterValues { it[Durable.storageKeyAttr.attr.eid]?.let(Durable.storageKeyAttr::normal) == storageKey }
          .keys.forEach(impl::delete)
      }
    }
  }
}
