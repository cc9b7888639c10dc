package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.ssh.SshError

/** What ssh asks the user through SSH_ASKPASS. */
sealed interface SshPrompt {
  val originalPrompt: String

  data class Password(override val originalPrompt: String, val host: String) : SshPrompt

  data class Passphrase(val privateKeyPath: String, override val originalPrompt: String) : SshPrompt

  data class Fingerprint(override val originalPrompt: String, val host: String, val fingerprint: String) : SshPrompt
}

sealed interface SshPromptAnswer {
  sealed interface Auth : SshPromptAnswer {
    data class Answer(val value: String) : Auth

    data object Cancel : Auth

    data object Skip : Auth
  }

  enum class Fingerprint : SshPromptAnswer { YES, NO }
}

/** Asks the user on behalf of ssh; the session id tells apart the ssh runs of one handler. */
interface SshPromptHandler {
  suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth

  suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth

  suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint

  suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean

  suspend fun notifyAddKeyToAgentFailed(keyPath: String, error: String)

  suspend fun reportError(sessionId: String, error: String)

  suspend fun onAuthSessionClose(sessionId: String)
}

/** What an ssh process reports while it runs. */
sealed interface SshEvent {
  data class SshErrorEvent(val error: SshError) : SshEvent
}
