/*
 * Serializable pair of optional icon URLs for light and dark themes.
 */
package com.jetbrains.app.workspaces

import kotlinx.serialization.Serializable

@Serializable
data class Icon(
  val lightUrlString: String? = null,
  val darkUrlString: String? = null,
)
