package com.jetbrains.app.workspaces

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceId(val value: Uuid) {
  /** The bare UUID, as clients send it back. */
  override fun toString(): String = value.toString()
}
