package com.jetbrains.app.daemon.openssh.askpass.daemonImpl

import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlinx.coroutines.CoroutineScope

private val LOG = Logger.tag("ssh-askpass")

/**
 * Answers the prompts that ssh sends through the `askpass` helper and `/internal/sshAskpass`: the
 * session id names the ssh run, whose prompt handler asks the user. Null means no answer.
 */
internal class DaemonAskpassHandler : AskpassHandler {
  override suspend fun handleAskpass(sessionId: String, askpass: String): String? {
    val process = OpenSshProcess.findBySessionId(sessionId)
    if (process == null) {
      LOG.warn("No ssh run for askpass session $sessionId")
      return null
    }
    val handler = process.promptHandler
    return when (val prompt = classifyPrompt(askpass)) {
      is SshPrompt.Password -> handler.handle(sessionId, prompt).toAskpassAnswer()
      is SshPrompt.Passphrase -> handler.handle(sessionId, prompt).toAskpassAnswer()
      is SshPrompt.Fingerprint -> if (handler.handle(sessionId, prompt) == SshPromptAnswer.Fingerprint.YES) "yes" else "no"
    }
  }

  private fun SshPromptAnswer.Auth.toAskpassAnswer(): String? = when (this) {
    is SshPromptAnswer.Auth.Answer -> value
    SshPromptAnswer.Auth.Cancel -> null
    // An empty answer makes ssh go on to its next key or method.
    SshPromptAnswer.Auth.Skip -> ""
  }
}

private val passphrasePrompt = Regex("""Enter passphrase for (?:key )?'?(.+?)'?:\s*""")
private val hostOfFingerprint = Regex("""authenticity of host '([^' ]+)""")
private val fingerprint = Regex("""key fingerprint is (\S+?)\.?$""", RegexOption.MULTILINE)
private val hostOfPassword = Regex("""^\(?(\S+?)(?:'s password|\)\s)""")

/** Tells what ssh asks from its prompt text; anything not recognised is taken as a password. */
internal fun classifyPrompt(prompt: String): SshPrompt {
  passphrasePrompt.matchEntire(prompt)?.let { return SshPrompt.Passphrase(it.groupValues[1], prompt) }
  val fingerprintMatch = fingerprint.find(prompt)
  if (fingerprintMatch != null && "(yes/no" in prompt) {
    val host = hostOfFingerprint.find(prompt)?.groupValues?.get(1).orEmpty()
    return SshPrompt.Fingerprint(prompt, host, fingerprintMatch.groupValues[1])
  }
  return SshPrompt.Password(prompt, hostOfPassword.find(prompt)?.groupValues?.get(1).orEmpty())
}

/** The daemon serves the askpass route itself, so starting means telling ssh where the helper and socket are. */
internal class DaemonAskpassServiceStarter : AskpassServiceStarter {
  override fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassServiceInfo =
    daemonBasedAskpassServiceInfo()
}
