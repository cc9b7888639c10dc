/*
 * Event messages pushed over the SSH events WebSocket, serialized as nested sealed types, each
 * level with its own type field. An outer SshEventMessage wraps either a prompt event or a process
 * event. Process events report an exit code or an error from this file's SshError, which is
 * separate from the model package's SshError of the same name.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What goes out on `/ssh/events/{connectionHandle}`. */
@Serializable
sealed interface SshEventMessage {
  /**
   * For example, a password prompt goes out as
   * {"type":"prompt","event":{"type":"request","request":{"type":"password",...}}}.
   */
  @Serializable
  @SerialName("prompt")
  data class PromptEventMessage(val event: PromptEvent) : SshEventMessage

  @Serializable
  @SerialName("process")
  data class ProcessEventMessage(val event: ProcessEvent) : SshEventMessage
}

@Serializable
sealed interface ProcessEvent {
  /**
   * Both events carry the processId, so one connection's event stream can serve several processes.
   */
  @Serializable
  @SerialName("error")
  data class ErrorEvent(val processId: String, val error: SshError) : ProcessEvent

  @Serializable
  @SerialName("exited")
  data class ProcessExited(val processId: String, val exitCode: Int) : ProcessEvent
}

/** Why ssh could not connect or work, as told by its messages. */
@Serializable
sealed interface SshError {
  /**
   * Data objects carry no fields, so they serialize as just {"type":"hostUnreachable"}.
   */
  @Serializable @SerialName("hostUnreachable")
  data object HostUnreachable : SshError

  @Serializable @SerialName("unresolvedHostname")
  data class UnresolvedHostname(val hostname: String, val reason: String) : SshError

  @Serializable @SerialName("connectionTimeout")
  data object ConnectionTimeout : SshError

  @Serializable @SerialName("connectionRefused")
  data object ConnectionRefused : SshError

  @Serializable @SerialName("authentication")
  data object AuthenticationError : SshError

  @Serializable @SerialName("tooWidePermissions")
  data class TooWidePermissions(val keyPath: String) : SshError

  /** Its [type] goes out as `fileType`, since `type` names the error kind. */
  @Serializable @SerialName("inaccessibleFile")
  data class InaccessibleFile(@SerialName("fileType") val type: String, val path: String, val reason: String) : SshError

  @Serializable @SerialName("hostKeyVerificationFailed")
  data class HostKeyVerificationFailed(val host: String) : SshError

  @Serializable @SerialName("sshAgentConflict")
  data class SshAgentConflict(val identityAgentPath: String, val sshAuthSock: String) : SshError

  @Serializable @SerialName("forwardingProhibited")
  data object ForwardingProhibited : SshError
}
