package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.Serializable

/** Icon URLs for light and dark themes; either may be absent. */
@Serializable
data class Icon(
  val light: String? = null,
  val dark: String? = null,
) {
  class Builder {
    var light: String? = null
    var dark: String? = null

    internal fun build() = Icon(light, dark)
  }
}

fun Icon(block: Icon.Builder.() -> Unit) = Icon.Builder().apply(block).build()
