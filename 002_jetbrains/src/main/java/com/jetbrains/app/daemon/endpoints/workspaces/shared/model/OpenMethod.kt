package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.Serializable

/** A way to open workspaces, such as an installed IDE. */
@Serializable
data class OpenMethod(
  val id: String,
  val title: String,
  val icon: Icon? = null,
) {
  class Builder {
    lateinit var id: String
    lateinit var title: String
    var icon: Icon? = null

    internal fun build() = OpenMethod(id, title, icon)
  }
}

fun OpenMethod(block: OpenMethod.Builder.() -> Unit) = OpenMethod.Builder().apply(block).build()
