package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.shared.StatusCheck

/** The daemon that answered, and the socket it answered at. */
data class DaemonRunningInfo(
  val pid: Long,
  val processToken: String?,
  val version: String,
  val socketPath: String,
)

internal sealed interface SocketStatusCheckResult {
  val socketPath: String

  data class Ok(val value: StatusCheck.Ok, override val socketPath: String) : SocketStatusCheckResult
  data class Error(override val socketPath: String) : SocketStatusCheckResult
}
