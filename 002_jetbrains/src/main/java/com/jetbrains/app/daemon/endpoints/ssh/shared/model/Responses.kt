/*
 * Response bodies for the SSH API, each with a Builder whose build() is internal to the module.
 * Connect and execute answers are sealed hierarchies, serialized with a type field of success or
 * error. The other three answers carry only a success flag.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ConnectResponse

@Serializable
@SerialName("success")
data class ConnectSuccess(val connectionHandle: String) : ConnectResponse {
  class Builder {
    /**
     * lateinit: calling build() before this is set throws UninitializedPropertyAccessException.
     */
    lateinit var connectionHandle: String

    internal fun build(): ConnectSuccess = ConnectSuccess(connectionHandle)
  }
}

@Serializable
@SerialName("error")
data class ConnectError(val error: SshError) : ConnectResponse {
  class Builder {
    lateinit var error: SshError

    internal fun build(): ConnectError = ConnectError(error)
  }
}

@Serializable
sealed interface ExecuteCommandResponse

/**
 * Serializes as, for example, {"type":"success","processId":"7",...}. dynamicProxyPort may be
 * null, and it may be left out when decoding.
 */
@Serializable
@SerialName("success")
data class ExecuteCommandSuccess(
  val processId: String,
  val stdinStdoutSocketPath: String,
  val stderrSocketPath: String,
  val dynamicProxyPort: Int? = null,
) : ExecuteCommandResponse {
  /**
   * The three lateinit fields must be set before build(); dynamicProxyPort may stay null.
   */
  class Builder {
    lateinit var processId: String
    lateinit var stdinStdoutSocketPath: String
    lateinit var stderrSocketPath: String
    var dynamicProxyPort: Int? = null

    internal fun build(): ExecuteCommandSuccess =
      ExecuteCommandSuccess(processId, stdinStdoutSocketPath, stderrSocketPath, dynamicProxyPort)
  }
}

@Serializable
@SerialName("error")
data class ExecuteCommandError(val error: SshError) : ExecuteCommandResponse {
  class Builder {
    lateinit var error: SshError

    internal fun build(): ExecuteCommandError = ExecuteCommandError(error)
  }
}

@Serializable
data class TerminateCommandResponse(val success: Boolean) {
  class Builder {
    /**
     * Stays false unless the caller sets it, so an untouched builder reports failure.
     */
    var success: Boolean = false

    internal fun build(): TerminateCommandResponse = TerminateCommandResponse(success)
  }
}

@Serializable
data class CloseInputResponse(val success: Boolean) {
  class Builder {
    var success: Boolean = false

    internal fun build(): CloseInputResponse = CloseInputResponse(success)
  }
}

@Serializable
data class SetCommandKeepAliveResponse(val success: Boolean) {
  class Builder {
    var success: Boolean = false

    internal fun build(): SetCommandKeepAliveResponse = SetCommandKeepAliveResponse(success)
  }
}
