package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** Asks the daemon to end; the token names the process that asks, when it has one. */
@Serializable
data class ShutdownRequest(
  val reason: String,
  val requesterProcessToken: String? = null,
)
