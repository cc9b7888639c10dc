package com.jetbrains.app.workspaces.open

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class OpenMethodId(val value: Uuid) {
  /** The bare UUID, as clients send it back. */
  override fun toString(): String = value.toString()
}
