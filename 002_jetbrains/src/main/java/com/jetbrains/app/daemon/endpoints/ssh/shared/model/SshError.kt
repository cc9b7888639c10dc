/*
 * Errors that a connect or execute request can report. The sealed interface is serialized with a
 * type discriminator such as generic or executable. Each kind carries a message, and some add a
 * path or a port range. Each kind has a Builder with an internal build().
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Why a connect or an execute failed before ssh ran. */
@Serializable
sealed interface SshError {
  val message: String
}

@Serializable
@SerialName("generic")
data class GenericSshError(override val message: String) : SshError {
  class Builder {
    var message: String = ""

    internal fun build(): GenericSshError = GenericSshError(message)
  }
}

@Serializable
@SerialName("configDump")
data class SshConfigDumpError(override val message: String) : SshError {
  class Builder {
    var message: String = ""

    internal fun build(): SshConfigDumpError = SshConfigDumpError(message)
  }
}

@Serializable
@SerialName("dynamicPortForwarding")
data class SshDynamicPortForwardingError(override val message: String, val portRange: PortRange) : SshError {
  class Builder {
    var message: String = ""
    /**
     * lateinit: must be set before build(), unlike message, which has a default.
     */
    lateinit var portRange: PortRange

    internal fun build(): SshDynamicPortForwardingError = SshDynamicPortForwardingError(message, portRange)
  }
}

@Serializable
@SerialName("executable")
data class SshExecutableError(override val message: String, val path: String) : SshError {
  class Builder {
    var message: String = ""
    /**
     * Must be set before build(); the path is sent along with the message.
     */
    lateinit var path: String

    internal fun build(): SshExecutableError = SshExecutableError(message, path)
  }
}

@Serializable
@SerialName("executableMissing")
data class SshExecutableMissingError(override val message: String) : SshError {
  class Builder {
    var message: String = ""

    internal fun build(): SshExecutableMissingError = SshExecutableMissingError(message)
  }
}

/** Ports from [start] to [end], both included. */
@Serializable
data class PortRange(val start: Int, val end: Int) {
  /**
   * start and end both default to 0, so an untouched builder gives the single port 0.
   */
  class Builder {
    var start: Int = 0
    var end: Int = 0

    internal fun build(): PortRange = PortRange(start, end)
  }
}
