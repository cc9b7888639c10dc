package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.Serializable

/** An IDE offering to open the workspaces of [productCode] with the launcher at [toolPath]. */
@Serializable
data class IntellijOpenMethodUpsertRequest(
  val toolPath: String,
  val productCode: String,
  val toolName: String,
  val icon: Icon? = null,
)
