/*
 * The success or error answer to an open-workspace request, serialized with a type field.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The answer to opening a workspace. */
@Serializable
sealed interface OpenWorkspaceMessage {
  @Serializable
  @SerialName("success")
  data object OpenWorkspaceSuccess : OpenWorkspaceMessage

  @Serializable
  @SerialName("error")
  data class OpenWorkspaceError(val error: OpenError) : OpenWorkspaceMessage
}

/**
 * Serialized by constant name, for example "FailedToOpenError", inside the error message's error
 * field.
 */
@Serializable
enum class OpenError {
  WorkspaceNotFoundError,
  DefaultMethodNotFoundError,
  MethodNotFoundError,
  FailedToOpenError,
}
