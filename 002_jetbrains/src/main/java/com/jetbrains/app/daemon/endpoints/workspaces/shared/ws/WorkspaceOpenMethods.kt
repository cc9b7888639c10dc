package com.jetbrains.app.daemon.endpoints.workspaces.shared.ws

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import kotlinx.serialization.Serializable

/** The methods that can open the workspace whose id is [workspace]. */
@Serializable
data class WorkspaceOpenMethods(
  val workspace: String,
  val methods: List<OpenMethod>,
)
