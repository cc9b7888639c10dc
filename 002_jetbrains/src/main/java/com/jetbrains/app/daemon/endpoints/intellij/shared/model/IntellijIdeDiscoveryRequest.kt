package com.jetbrains.app.daemon.endpoints.intellij.shared.model

import com.jetbrains.app.daemon.applications.intellij.IntellijAppMode
import kotlinx.serialization.Serializable

/** An IDE telling the daemon where it is installed, which process it runs as and in which mode. */
@Serializable
data class IntellijIdeDiscoveryRequest(
  val installDirectory: String,
  val pid: Long,
  val mode: IntellijAppMode,
)
