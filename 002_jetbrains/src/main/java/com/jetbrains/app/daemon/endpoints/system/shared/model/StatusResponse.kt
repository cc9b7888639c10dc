package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** What `GET /status` answers: the running daemon's version, pid and process token. */
@Serializable
data class StatusResponse(
  val version: String,
  val pid: Long,
  val processToken: String?,
) {
  class Builder {
    lateinit var version: String
    var pid: Long = 0
    var processToken: String? = null

    internal fun build(): StatusResponse = StatusResponse(version, pid, processToken)
  }
}
