package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.runner.SshContext
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("ssh-askpass")
private val notLetterAndNumberRegex = Regex("[^a-zA-Z0-9]")

/**
 * Every character except ASCII letters and digits becomes an underscore, so "a:b-1" gives "a_b_1".
 */
private fun SshConnectionId.normalized() = toString().replace(notLetterAndNumberRegex, "_")

/** Points each ssh run of a connection at the askpass service, so that its prompts reach the user. */
internal class ToolboxSshListenerImpl(
  private val sshConnectionId: SshConnectionId,
  private val askpassServiceInfo: AskpassServiceInfo,
) : SshListener {
  override fun beforeSsh(context: SshContext) {
    context.environment += askpassServiceInfo.environment
    askpassServiceInfo.askpassExecutablePath?.let {
      context.environment["SSH_ASKPASS"] = it
      // ssh then asks through SSH_ASKPASS even with a terminal or without a display.
      context.environment["SSH_ASKPASS_REQUIRE"] = "force"
    }
    LOG.info("ssh session ${context.id} for $sshConnectionId starts")
  }

  override fun afterSsh(context: SshContext) {
    LOG.info("ssh session ${context.id} for $sshConnectionId ended")
  }
}
