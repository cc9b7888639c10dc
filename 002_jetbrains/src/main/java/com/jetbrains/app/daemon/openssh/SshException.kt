package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange

/** A failure to set up an ssh run, before ssh itself is started. */
sealed class SshException(message: String?) : Exception(message)

class SshConfigDumpException(message: String) : SshException(message)

class SshDynamicPortForwardingException(message: String, val portRange: PortRange) : SshException(message)

class SshExecutableException(val path: String) : SshException("Not a usable OpenSSH executable: $path")

class SshExecutableMissingException : SshException("No ssh executable is configured")

/** Tells whether a file is an OpenSSH client that this program can drive. */
interface SshExecutableValidator {
  suspend fun validate(path: String): Result

  sealed interface Result {
    data class Success(val version: String) : Result

    data class Failure(val reason: String) : Result
  }
}
