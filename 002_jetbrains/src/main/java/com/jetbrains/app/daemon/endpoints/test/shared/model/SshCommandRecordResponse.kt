package com.jetbrains.app.daemon.endpoints.test.shared.model

import kotlinx.serialization.Serializable

/** The pid of a recorded SSH command, null when none is recorded. */
@Serializable
data class SshCommandRecordResponse(
  val pid: Long? = null,
) {
  class Builder {
    var pid: Long? = null

    internal fun build(): SshCommandRecordResponse = SshCommandRecordResponse(pid)
  }
}
