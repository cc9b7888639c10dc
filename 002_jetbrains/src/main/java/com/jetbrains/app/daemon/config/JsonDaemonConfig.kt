/*
 * Looks keys up in a parsed JSON object and caches each key's decoded result.
 */
package com.jetbrains.app.daemon.config

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

internal class JsonDaemonConfig(private val json: JsonObject) : DaemonConfig {
  private val serializationCache = ConcurrentHashMap<DaemonConfigKey<*>, Result<Any?>>()

  @Suppress("UNCHECKED_CAST")
  override fun <T : Any> get(key: DaemonConfigKey<T>): T {
    val value = json[key.key] ?: return key.defaultValue
    return serializationCache.computeIfAbsent(key) {
      // Failures are cached too, so each later get for that key rethrows rather than returning the
      // default.
      runCatching { Json.decodeFromJsonElement(it.serializer, value) }
    }.getOrThrow() as T
  }
}
