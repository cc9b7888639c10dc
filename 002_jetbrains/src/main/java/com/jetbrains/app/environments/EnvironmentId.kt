/*
 * Serializable wrapper around a UUID identifying an environment; toString prints only the bare
 * UUID.
 */
package com.jetbrains.app.environments

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentId @OptIn(ExperimentalUuidApi::class) constructor(
  val value: Uuid,
) {
  override fun toString(): String = value.toString()
}
