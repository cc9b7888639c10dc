/*
 * Serializable answer to a batch workspace upsert; the builder function requires ids to be
 * assigned, since reading an unset lateinit property throws.
 */
package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.Serializable

/** The workspaces' ids, in the order of the request. */
@Serializable
data class IntellijWorkspacesBatchUpsertResponse(
  val ids: List<String>,
) {
  class Builder {
    lateinit var ids: List<String>

    internal fun build() = IntellijWorkspacesBatchUpsertResponse(ids)
  }
}

fun IntellijWorkspacesBatchUpsertResponse(block: IntellijWorkspacesBatchUpsertResponse.Builder.() -> Unit) =
  IntellijWorkspacesBatchUpsertResponse.Builder().apply(block).build()
