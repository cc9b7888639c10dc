/*
 * Builds the prefix for relayed remote log lines. For example, "env1" with "a.b.Deployer" gives
 * "env1 Deployer REMOTE-LOG: ".
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SshDeployLoggingCallbacks

object IjentDeploymentLoggingCallbacks : SshDeployLoggingCallbacks {
  override fun getLogMessagePrefix(environmentId: String, className: String): String {
    return "$environmentId ${className.substringAfterLast(".")} REMOTE-LOG: "
  }
}
