/*
 * Names a top-level JSON field together with the deserializer for its value and the fallback used
 * when the field is absent.
 */
package com.jetbrains.app.daemon.config

import kotlinx.serialization.DeserializationStrategy

public class DaemonConfigKey<T : Any> internal constructor(
  internal val key: String,
  internal val serializer: DeserializationStrategy<T>,
  internal val defaultValue: T,
) {
  override fun toString(): String = "DaemonConfigKey(key='$key', defaultValue='$defaultValue')"
}
