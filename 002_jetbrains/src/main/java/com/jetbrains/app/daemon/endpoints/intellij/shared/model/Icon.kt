package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import kotlinx.serialization.Serializable

/** Icon URLs for light and dark themes; either may be absent. */
@Serializable
data class Icon(
  val light: String? = null,
  val dark: String? = null,
)
