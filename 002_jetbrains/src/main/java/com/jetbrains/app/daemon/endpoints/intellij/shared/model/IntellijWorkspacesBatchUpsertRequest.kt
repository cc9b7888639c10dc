package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.Serializable

/** The workspaces an IDE knows of; each is added or updated by its path. */
@Serializable
data class IntellijWorkspacesBatchUpsertRequest(
  val workspaces: List<IntellijWorkspaceUpsert>,
)

/** One workspace of a batch upsert; [lastModified] is in epoch milliseconds. */
@Serializable
data class IntellijWorkspaceUpsert(
  val path: String,
  val title: String,
  val productCodes: List<String>? = null,
  val icon: Icon? = null,
  val lastModified: Long? = null,
)
