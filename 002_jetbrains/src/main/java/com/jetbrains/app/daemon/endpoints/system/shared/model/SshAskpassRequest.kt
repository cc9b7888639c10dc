/*
 * An askpass prompt text, tagged with the session it belongs to.
 */
package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class SshAskpassRequest(
  val sessionId: String,
  val prompt: String,
)
