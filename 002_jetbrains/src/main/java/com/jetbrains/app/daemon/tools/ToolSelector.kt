/*
 * Optional filters for choosing local tools; a null family searches all providers.
 */
package com.jetbrains.app.daemon.tools

data class ToolSelector(
  val family: String? = null,
  val productCode: String? = null,
  val minVersion: String? = null,
  val maxVersion: String? = null,
)
