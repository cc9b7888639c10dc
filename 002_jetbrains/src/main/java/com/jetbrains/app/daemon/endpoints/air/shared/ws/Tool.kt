package com.jetbrains.app.daemon.endpoints.air.shared.ws

import kotlinx.serialization.Serializable

/** A tool installed on this machine; [version] is its build, [displayVersion] the version users see. */
@Serializable
data class Tool(
  val family: String,
  val displayName: String,
  val version: String,
  val productCode: String? = null,
  val displayVersion: String? = null,
)
