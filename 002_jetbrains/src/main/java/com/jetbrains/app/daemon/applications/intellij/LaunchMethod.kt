/*
 * Serializable record of a required launcher path; the Java executable path and window class are
 * optional, and decode as null when absent from input.
 */
package com.jetbrains.app.daemon.applications.intellij

import kotlinx.serialization.Serializable

@Serializable
data class LaunchMethod(
  val launcherPath: String,
  val javaExecutablePath: String? = null,
  val startupWmClass: String? = null,
)
