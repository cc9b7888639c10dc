/*
 * Helpers that read typed values out of kotlinx.serialization JSON trees and write a serialized
 * value to disk. The `OrNull` readers return null only when the key is absent, while the others go
 * through `require` and fail with a SerializationException naming the keys that are present.
 * Values are converted through `jsonPrimitive`, so a non-primitive or unparsable value throws
 * instead.
 */
package com.jetbrains.libraries.ex.serialization.json

import com.jetbrains.libraries.ex.kotlin.nio.file.atomicMoveTo
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Unknown keys are skipped rather than failing decoding, so only the fields a model declares need
 * to be present.
 */
val extractor = Json { ignoreUnknownKeys = true }

fun JsonElement.intValue(): Int = jsonPrimitive.int
fun JsonElement.longValue(): Long = jsonPrimitive.long
/**
 * For a JSON null this yields the text "null", not a Kotlin null.
 */
fun JsonElement.stringValue(): String = jsonPrimitive.content

fun JsonObject.intOrNull(key: String): Int? = this[key]?.intValue()
fun JsonObject.longOrNull(key: String): Long? = this[key]?.longValue()
fun JsonObject.long(key: String): Long = require(key).longValue()
fun JsonObject.stringOrNull(key: String): String? = this[key]?.stringValue()
fun JsonObject.string(key: String): String = require(key).stringValue()

/**
 * Elements for which the mapper returns null are dropped, so the list can be shorter than the
 * array.
 */
fun <T> JsonObject.listOrNull(key: String, element: (JsonElement) -> T?): List<T>? {
  return this[key]?.jsonArray?.mapNotNull(element)
}
fun <T> JsonObject.list(key: String, element: (JsonElement) -> T?): List<T> {
  return require(key).jsonArray.mapNotNull(element)
}
/**
 * The mapper runs lazily, so its failures surface while iterating, not at this call.
 */
fun <T> JsonObject.sequence(key: String, element: (JsonElement) -> T): Sequence<T> {
  return require(key).jsonArray.asSequence().map(element)
}

fun JsonObject.require(key: String): JsonElement {
  return this[key] ?: missingRequiredKey(key)
}

fun JsonObject.missingRequiredKey(key: String): Nothing {
  throw SerializationException("Missing required key '$key' in JSON object '${keys}'")
}

/**
 * Writes [value] to [path] through a file beside it that then replaces [path], so a reader never
 * sees a half-written file.
 */
fun <T> writeJsonSafely(json: Json, path: Path, serializer: SerializationStrategy<T>, value: T) {
  path.parent?.createDirectories()
  // The staging name keeps the directory, e.g. "a.json" becomes "a.json.inprogress", and any
  // leftover staging file is overwritten.
  val staging = path.resolveSibling("${path.fileName}.inprogress")
  staging.writeText(json.encodeToString(serializer, value))
  staging.atomicMoveTo(path)
}
