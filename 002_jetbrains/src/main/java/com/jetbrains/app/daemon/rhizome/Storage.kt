/*
 * Persists the durable entities of one storage key as a JSON file and loads them back into a
 * snapshot. On save, the entity datoms for the key are grouped by entity type, and each type gets
 * a schema section and an entities section keyed by UID. Attributes from another namespace go into
 * shared mixin schemas, with short per-type keys. On load, the file's schema version is checked
 * first. The schema is then used to rebuild full attribute idents and schema ints, and the entity
 * type and storage key, which are never written, are added back to each entity.
 */
package com.jetbrains.app.daemon.rhizome

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.libraries.ex.serialization.json.writeJsonSafely
import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Cardinality
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.Datom
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.InternalRhizomeDbApi
import com.jetbrains.rhizomedb.Mut
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.Schema
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.dbJson
import com.jetbrains.rhizomedb.entityType
import com.jetbrains.rhizomedb.entityTypeIdent
import com.jetbrains.rhizomedb.attributeIdent
import com.jetbrains.rhizomedb.getOne
import com.jetbrains.rhizomedb.impl.attributeSerializer
import fleet.fastutil.ints.Int2ObjectOpenHashMap
import fleet.fastutil.ints.getOrPut
import fleet.kernel.Durable
import fleet.kernel.DurableDbValue
import fleet.kernel.DurableDbValue.EntityRef
import fleet.kernel.DurableDbValue.EntityTypeRef
import fleet.kernel.DurableDbValue.Scalar
import fleet.kernel.DurableSnapshot
import fleet.kernel.DurableSnapshot.Attr
import fleet.kernel.DurableSnapshot.DurableEntity
import fleet.kernel.DurableSnapshot.VersionedValue
import fleet.kernel.StorageKey
import fleet.kernel.applyDurableSnapshotWithPartitions
import fleet.kernel.requireSerializer
import fleet.kernel.selectEntityDatomsToStore
import fleet.kernel.uidAttribute
import fleet.kernel.withStorage
import fleet.util.UID
import java.nio.file.Path
import java.util.TreeMap
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val LOG = Logger.tag("storage")

private const val SCHEMA_VERSION = 1
private const val SCHEMA_VERSION_KEY = "@schemaVersion"
private const val SCHEMA_KEY = "@schema"

/** The key of the daemon's own durable entities, those that [withDaemonJsonStorage] saves. */
val daemonStorageKey: StorageKey = StorageKey("daemon")

/**
 * Connects this JSON format to withStorage through three callbacks: load the file, apply the
 * snapshot, and save the current DB. The apply callback ignores its argument and places every
 * loaded entity in the default partition of the mutable context.
 */
suspend fun <T> withDaemonJsonStorage(
  dbPath: Path,
  storageKey: StorageKey,
  autoSaveDebounceMs: Long = 1000L,
  block: suspend CoroutineScope.() -> T,
): T =
  withStorage(
    storageKey,
    autoSaveDebounceMs,
    { loadSnapshot(dbPath, storageKey) },
    { snapshot ->
      applyDurableSnapshotWithPartitions(snapshot) { _ -> (impl as Mut).defaultPart }
    },
    { db -> saveSnapshot(dbPath, storageKey, db) },
    block
  )

/**
 * The two steps fail separately and both only log. If building the JSON throws, for example on a
 * required transient attribute or a reference to an entity without a UID, the method returns
 * before writeJsonSafely is called.
 */
private fun saveSnapshot(dbPath: Path, storageKey: StorageKey, db: DB) {
  val json = try {
    asOf(db) {
      buildCustomJsonSnapshot(storageKey)
    }
  }
  catch (t: Throwable) {
    Logger.error("Failed to build DB snapshot", t)
    return
  }

  try {
    writeJsonSafely(dbJson, dbPath, JsonObject.serializer(), json)
  }
  catch (t: Throwable) {
    Logger.error("Failed to save DB snapshot", t)
  }
}

/**
 * Holds only the datoms that passed the serialization filters; the UID itself becomes the entity's
 * key in the JSON.
 */
private data class UidDatoms(val uid: UID, val datoms: List<Datom>)

/**
 * The attribute set is the union over all entities of one type, so the type's schema covers every
 * key any of its entities uses.
 */
private data class AttributesAndEntities(
  val attributes: MutableSet<Attribute<*>>,
  val entities: MutableList<UidDatoms>,
)

private fun DbContext<Q>.buildCustomJsonSnapshot(storageKey: StorageKey): JsonObject {
  val uidAttr = uidAttribute()

  val attributesAndEntitiesByType = attributesAndEntitiesByType(uidAttr, storageKey)

  val attrInfo = attrInfo()

  val mixinTypeSchemas = HashMap<String, MutableMap<String, JsonElement>>()
  /**
   * Sorted maps keep type sections in a stable order from save to save. Mixin schemas become
   * sorted once merged in below.
   */
  val entityTypeSchemas = TreeMap<String, MutableMap<String, JsonElement>>()
  val entityJsons = TreeMap<String, JsonObject>()
  for ((entityTypeIdent, attributesAndEntities) in attributesAndEntitiesByType) {
    val attributes = attributesAndEntities.attributes
    val entities = attributesAndEntities.entities

    val jsonSchema = LinkedHashMap<String, JsonElement>()
    val jsonAttributeKeys = Int2ObjectOpenHashMap<String>()
    val mixinIds = HashMap<String, Int>()

    for (attribute in attributes) {
      val aInfo = attrInfo(attribute)
      val namespace = aInfo.namespace
      val name = aInfo.name
      val schema = aInfo.schema

      if (namespace == entityTypeIdent) {
        val jsonAttrName = name
        jsonSchema[jsonAttrName] = schema.serialize()
        jsonAttributeKeys.set(attribute.eid, jsonAttrName)
      } else {
        // Attributes of another namespace go into a shared mixin schema and are referenced by "namespace/name"
        if (namespace in attributesAndEntitiesByType) {
          throw IllegalStateException("Types used as mixin: $namespace")
        }
        val mixinJson = mixinTypeSchemas.getOrPut(namespace) { LinkedHashMap() }
        mixinJson[name] = schema.serialize()

        // Mixin ids are counted per type in the order namespaces are first met: 0, 1, and so on.
        // The suffix keeps attributes with the same name from different namespaces apart. Since
        // the attribute set is a HashSet, which id a namespace gets can differ between saves.
        val mixinId = mixinIds.getOrPut(namespace) { mixinIds.size }
        val jsonAttrName = "$name@$mixinId"
        jsonSchema[jsonAttrName] = JsonPrimitive("$namespace/$name")
        jsonAttributeKeys.set(attribute.eid, jsonAttrName)
      }
    }

    entityTypeSchemas[entityTypeIdent] = jsonSchema

    entityJsons[entityTypeIdent] = serializeEntities(uidAttr, entities) { attr ->
      jsonAttributeKeys.get(attr.eid)!!
    }
  }
  entityTypeSchemas.putAll(mixinTypeSchemas)

  val schemaObject = buildJsonObject {
    for ((entityType, typeSchema) in entityTypeSchemas) {
      put(entityType, JsonObject(typeSchema))
    }
  }

  val result = LinkedHashMap<String, JsonElement>()
  result[SCHEMA_VERSION_KEY] = JsonPrimitive(SCHEMA_VERSION)
  result[SCHEMA_KEY] = schemaObject
  result.putAll(entityJsons)
  return JsonObject(result)
}

private fun DbContext<Q>.attributesAndEntitiesByType(
  uidAttr: Attribute<UID>,
  storageKey: StorageKey,
): HashMap<String, AttributesAndEntities> {
  // An entity is dropped if it has no entity type, no type ident or no UID. A type section is
  // created before filtering, so it exists even when all of an entity's datoms are filtered out.
  val attributesAndEntitiesByType = HashMap<String, AttributesAndEntities>()

  val entityDatoms = selectEntityDatomsToStore(this, storageKey)

  while (entityDatoms.hasNext()) {
    val (eid, datoms) = entityDatoms.next()
    val typeEid = entityType(eid) ?: continue
    val entityTypeIdent = entityTypeIdent(typeEid) ?: continue

    // Entities without a UID are not serialized.
    val uid: UID = getOne(eid, uidAttr) ?: continue

    val attributesAndEntities = attributesAndEntitiesByType.getOrPut(entityTypeIdent) {
      AttributesAndEntities(HashSet(), ArrayList())
    }

    val serializableDatoms = datoms.filter { d ->
      !skipAttrSerialization(d.attr) && shouldSerialize(d)
    }

    serializableDatoms.mapTo(attributesAndEntities.attributes) { d -> d.attr }
    attributesAndEntities.entities.add(UidDatoms(uid, serializableDatoms))
  }

  return attributesAndEntitiesByType
}

/**
 * On load, the entity type and storage key are rebuilt from the section name and the loading key
 * rather than read from the file.
 */
private fun skipAttrSerialization(attr: Attribute<*>): Boolean =
  attr == Entity.entityObject.attr || attr == Entity.type.attr || attr == Durable.id.attr || attr == Durable.storageKeyAttr.attr

@OptIn(InternalRhizomeDbApi::class)
private fun DbContext<Q>.shouldSerialize(datom: Datom): Boolean =
  when {
    !(datom.attr.schema.isRef || datom.value is JsonElement || attributeSerializer(datom.attr) != null) -> {
      when(datom.attr.schema.required) {
        true -> error("Cannot serialize required transient attribute ${attributeIdent(datom.attr)}. Required transient attributes are not supported on durable entities because they cannot be restored after snapshot loading.")
        else -> false
      }
    }
    else -> true
  }

private data class AttrInfo(val namespace: String, val name: String, val schema: Schema)
/**
 * Returns a closure that caches results by attribute eid, so each ident is split once per save.
 * The ident must be exactly "namespace/name". For example, "a/b/c" splits into three parts and
 * throws.
 */
private fun DbContext<Q>.attrInfo(): (Attribute<*>) -> AttrInfo {
  val attrInfoCache = Int2ObjectOpenHashMap<AttrInfo>()
  return { attr: Attribute<*> ->
    attrInfoCache.getOrPut(attr.eid) {
      val fullIdent = attributeIdent(attr)!!
      val parts = fullIdent.split("/")
      if (parts.size == 2) {
        AttrInfo(parts[0], parts[1], attr.schema)
      }
      else {
        error("Unsupported attribute ident: $fullIdent")
      }
    }
  }
}

/**
 * Schemas are stored as their int form; on load, Schema(int) rebuilds cardinality and the ref flag
 * from it.
 */
private fun Schema.serialize(): JsonElement =
  JsonPrimitive(asInt)

private fun DbContext<Q>.serializeEntities(
  uidAttr: Attribute<UID>,
  entities: List<UidDatoms>,
  jsonAttributeKey: (Attribute<*>) -> String,
): JsonObject = buildJsonObject {
  for ((uid, datoms) in entities) {
    put(uid.toString(), serializeEntity(uidAttr, datoms, jsonAttributeKey))
  }
}

private fun DbContext<Q>.serializeEntity(uidAttr: Attribute<UID>, datoms: List<Datom>, jsonAttributeKey: (Attribute<*>) -> String): JsonObject =
  buildJsonObject {
    // Many-cardinality values are collected and written as arrays after the loop. An attribute
    // with a single value is still written as an array, which the loader's JsonArray cast relies
    // on.
    val manyCardinalityValues = mutableMapOf<String, MutableList<JsonElement>>()

    for (datom in datoms) {
      val jsonKey = jsonAttributeKey(datom.attr)
      val jsonValue = serializeValue(datom.attr, datom.value, uidAttr)

      when (datom.attr.schema.cardinality) {
        Cardinality.One -> put(jsonKey, jsonValue)
        Cardinality.Many -> manyCardinalityValues.getOrPut(jsonKey) { ArrayList() }.add(jsonValue)
      }
    }

    for ((key, values) in manyCardinalityValues) {
      put(key, JsonArray(values))
    }
  }

@OptIn(InternalRhizomeDbApi::class)
private fun DbContext<Q>.serializeValue(attr: Attribute<*>, value: Any?, uidAttr: Attribute<UID>): JsonElement =
  when {
    // References are stored as the target's UID string, not its eid, because eids are not kept
    // across loads. A target with no UID makes the save throw.
    attr.schema.isRef -> {
      val refEid = value as Int
      val refUid = getOne<UID>(refEid, uidAttr) ?: error("No UID for referenced entity $refEid")
      JsonPrimitive(refUid.toString())
    }

    value is JsonElement -> value

    else -> dbJson.encodeToJsonElement(requireSerializer(attr), value)
  }

/**
 * Returns null when the file is missing, cannot be parsed, has a missing or different schema
 * version, or cannot be converted. Each case except a missing file is logged.
 */
private fun loadSnapshot(path: Path, storageKey: StorageKey): DurableSnapshot? {
  val json = try {
    if (!path.exists()) return null
    path.inputStream().buffered().use { inputStream ->
      Json.decodeFromStream(JsonObject.serializer(), inputStream)
    }
  } catch (t: Exception) {
    LOG.error(t)
    return null
  }

  val schemaVersion =  json[SCHEMA_VERSION_KEY]?.jsonPrimitive?.int

  if (schemaVersion != SCHEMA_VERSION) {
    LOG.warn("Ignoring snapshot with non-matching schema version. Expected $SCHEMA_VERSION, got $schemaVersion.")
    return null
  }

  try {
    return json.toDurableSnapshot(storageKey)
  }
  catch (t: Throwable) {
    LOG.error(t)
    return null
  }
}

private fun JsonObject.toDurableSnapshot(storageKey: StorageKey): DurableSnapshot {
  val schema = get(SCHEMA_KEY)?.jsonObject ?: return DurableSnapshot.empty

  // Collects every int entry under "section/attr", whether the section is a type or a mixin;
  // string entries that point to mixins are skipped here.
  val mixinSchemas = HashMap<String, Int>()
  for ((entityType, typeSchema) in schema) {
    for ((attr, attrSchema) in typeSchema.jsonObject) {
      val intSchema = attrSchema.jsonPrimitive.intOrNull
      if (intSchema != null) {
        val fullIdent = "$entityType/$attr"
        mixinSchemas[fullIdent] = intSchema
      }
    }
  }

  val entityTypeAttr = snapshotAttr(Entity.type)
  val storageKeyAttr = snapshotAttr(Durable.storageKeyAttr)

  // One value is shared by every loaded entity. The lazy block encodes the storage key only on
  // first access.
  val customStorageKey = DurableSnapshot.OneOrMany.One(VersionedValue(Scalar(lazy { dbJson.encodeToJsonElement(StorageKey.serializer(), storageKey) }), 0))

  val entities = ArrayList<DurableEntity>()
  for ((entityTypeIdent, entitiesJson) in this) {
    if (entityTypeIdent == SCHEMA_VERSION_KEY || entityTypeIdent == SCHEMA_KEY) {
      continue
    }

    val entityTypeSchema = schema[entityTypeIdent]?.jsonObject ?: continue

    for ((uidStr, entityJson) in entitiesJson.jsonObject) {
      val uid = UID.fromString(uidStr)
      val jsonAttributes = entityJson.jsonObject

      val attributes = LinkedHashMap<Attr, DurableSnapshot.OneOrMany>()
      attributes[entityTypeAttr] = entityTypeAttrValue(entityTypeIdent)
      attributes[storageKeyAttr] = customStorageKey
      for ((attrName, attrValue) in jsonAttributes) {
        val attrSchemaEntry = entityTypeSchema[attrName]?.jsonPrimitive ?: continue
        val attr =
          when (val schemaV = attrSchemaEntry.intOrNull) {
            null -> {
              val attrFullIdent = attrSchemaEntry.content
              val schemaV = mixinSchemas[attrFullIdent] ?: continue
              DurableSnapshot.Attr(attrFullIdent, schemaV)
            }

            else -> {
              DurableSnapshot.Attr("$entityTypeIdent/$attrName", schemaV)
            }
          }


        val schema = Schema(attr.schema)
        when (schema.cardinality) {
          Cardinality.One -> {
            val versionedValue = attrValue.toVersionedValue(schema.isRef)
            attributes[attr] = DurableSnapshot.OneOrMany.One(versionedValue)
          }
          Cardinality.Many -> {
            val values = (attrValue as JsonArray).map { eachValue -> eachValue.toVersionedValue(schema.isRef) }
            attributes[attr] = DurableSnapshot.OneOrMany.Many(values)
          }
        }
      }

      entities.add(DurableEntity(uid, attributes))
    }
  }

  return DurableSnapshot(entities)
}

private fun snapshotAttr(attr: EntityAttribute<*, *>): Attr =
  Attr(attr.ident, attr.attr.schema.asInt)

private fun entityTypeAttrValue(entityTypeIdent: String): DurableSnapshot.OneOrMany.One =
  DurableSnapshot.OneOrMany.One(VersionedValue(EntityTypeRef(entityTypeIdent), 0))

private fun JsonElement.toVersionedValue(isRef: Boolean): VersionedValue =
  VersionedValue(toDurableDbValue(isRef), 0)

/**
 * References become EntityRef from the stored UID string. Scalars keep their raw JSON in a lazy
 * wrapper, so no attribute serializer is needed at this point.
 */
private fun JsonElement.toDurableDbValue(isRef: Boolean): DurableDbValue =
  when(isRef) {
    true  -> {
      val uidStr = (this as JsonPrimitive).content
      EntityRef(UID.fromString(uidStr))
    }
    false -> {
      Scalar(lazy { this })
    }
  }

private const val SNAPSHOT_TX = 0L
