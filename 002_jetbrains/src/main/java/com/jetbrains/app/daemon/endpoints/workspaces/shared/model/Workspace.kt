/*
 * A workspace record with a builder; id, title, location and environmentId are required.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.Serializable

/** A workspace; [lastModified] is in epoch milliseconds. */
@Serializable
data class Workspace(
  val id: String,
  val title: String,
  val location: String,
  val environmentId: String,
  val lastModified: Long? = null,
  val icon: Icon? = null,
) {
  /**
   * The four lateinit fields must be set before build(), which throws otherwise; lastModified and
   * icon may stay null.
   */
  class Builder {
    lateinit var id: String
    lateinit var title: String
    lateinit var location: String
    lateinit var environmentId: String
    var lastModified: Long? = null
    var icon: Icon? = null

    internal fun build() = Workspace(id, title, location, environmentId, lastModified, icon)
  }
}

fun Workspace(block: Workspace.Builder.() -> Unit) = Workspace.Builder().apply(block).build()
