/*
 * Reads the agent socket path from SSH_AUTH_SOCK; null when the variable is unset.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

class EnvironmentSshAuthSockProvider : SshAuthSockProvider {
  override fun get(): String? {
    return System.getenv("SSH_AUTH_SOCK")
  }

}
