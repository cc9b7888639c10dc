package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** The desktop app telling the daemon where it is installed and which process it runs as. */
@Serializable
data class JetBrainsAppDiscoveryRequest(
  val installDirectory: String,
  val pid: Long,
)
