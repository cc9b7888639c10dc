/*
 * Messages of the prompt exchange. The daemon sends a PromptRequest carrying a promptId, and the
 * client answers with a PromptResponse naming that id. Errors and cancels can also be sent. Every
 * sealed level is serialized with its own type field, so a prompt request travels wrapped in a
 * PromptRequestEvent.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The client's answer to the prompt [promptId]. */
@Serializable
data class PromptResponse(val promptId: String, val answer: PromptAnswer)

/**
 * Fingerprint and sshAdd answers share the serial names of their prompts and carry a yes or no.
 */
@Serializable
sealed interface PromptAnswer {
  /** [action] is `answer` (with [value]), `cancel` or `skip`. */
  @Serializable
  @SerialName("auth")
  data class AuthAnswer(val action: String, val value: String? = null) : PromptAnswer

  @Serializable
  @SerialName("fingerprint")
  data class FingerprintAnswer(val answer: Boolean) : PromptAnswer

  @Serializable
  @SerialName("sshAdd")
  data class SshAddAnswer(val answer: Boolean) : PromptAnswer
}

@Serializable
sealed interface PromptRequest {
  @Serializable
  @SerialName("password")
  data class PasswordPrompt(val promptId: String, val originalPrompt: String, val host: String) : PromptRequest

  @Serializable
  @SerialName("passphrase")
  data class PassphrasePrompt(val promptId: String, val privateKeyPath: String, val originalPrompt: String) : PromptRequest

  @Serializable
  @SerialName("fingerprint")
  data class FingerprintPrompt(val promptId: String, val originalPrompt: String, val host: String, val fingerprint: String) :
    PromptRequest

  /**
   * The field order differs from its siblings, but JSON matches fields by name, so the order does
   * not matter on the wire.
   */
  @Serializable
  @SerialName("sshAdd")
  data class SshAddPrompt(val keyPath: String, val promptId: String) : PromptRequest
}

@Serializable
sealed interface PromptError {
  @Serializable
  @SerialName("sshAdd")
  data class SshAddError(val keyPath: String, val error: String) : PromptError

  /**
   * AuthError, like PromptCancel, names a sessionId rather than a promptId.
   */
  @Serializable
  @SerialName("auth")
  data class AuthError(val error: String, val sessionId: String) : PromptError
}

/** No answer is wanted any more for the prompts of [sessionId]. */
@Serializable
data class PromptCancel(val sessionId: String)

@Serializable
sealed interface PromptEvent {
  @Serializable
  @SerialName("request")
  data class PromptRequestEvent(val request: PromptRequest) : PromptEvent

  @Serializable
  @SerialName("error")
  data class PromptErrorEvent(val error: PromptError) : PromptEvent

  @Serializable
  @SerialName("cancel")
  data class PromptCancelEvent(val cancel: PromptCancel) : PromptEvent
}
