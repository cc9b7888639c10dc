package com.jetbrains.app.ssh

import java.io.InputStream
import kotlinx.coroutines.flow.Flow

/** A way to run commands on one remote host. */
interface SshConnection {
  suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): SshProcess
}

/** A command running on a remote host. */
interface SshProcess {
  /** The local SOCKS proxy port of this run, when one was asked for. */
  val dynamicForwardingPort: Int?

  /** Waits for the end and returns the exit code. */
  suspend fun awaitFinished(): Int

  fun isFinished(): Boolean

  /** Ends the process: politely, or at once when [forcefully]. */
  fun close(forcefully: Boolean)

  /** Copies [input] to the process's stdin until the input ends; stdin stays open. */
  suspend fun consumeInput(input: InputStream)

  /** The process's stdout (with stderr when merged), as it comes; ends with the output. */
  fun getByteOutput(): Flow<ByteArray>

  /** The process's stderr, line by line; ends with the output. */
  fun getErrorOutput(): Flow<String>
}

/** Why ssh could not connect or work, as told by its messages. */
sealed interface SshError {
  data object HostUnreachable : SshError
  data class UnresolvedHostname(val hostname: String, val reason: String) : SshError
  data object ConnectionTimeout : SshError
  data object ConnectionRefused : SshError
  data object AuthenticationError : SshError
  data class TooWidePermissions(val keyPath: String) : SshError
  data class InaccessibleFile(val type: String, val path: String, val reason: String) : SshError
  data class HostKeyVerificationFailed(val host: String) : SshError
  data class SshAgentConflict(val identityAgentPath: String, val sshAuthSock: String) : SshError
  data object ForwardingProhibited : SshError
}
