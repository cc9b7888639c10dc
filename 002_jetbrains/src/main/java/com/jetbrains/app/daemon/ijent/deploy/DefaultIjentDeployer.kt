/*
 * A stateless deployer that builds a fresh IjentDeploymentSession for each context and returns its
 * result, which is the SSH process and IJent's listening port.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.ssh.SshProcess

private val LOG = Logger.tag("IjentDeployer")

internal object DefaultIjentDeployer : IjentDeployer {
  override suspend fun deploy(context: IjentDeploymentContext): Pair<SshProcess, Int> {
    return IjentDeploymentSession(context).deploy()
  }
}
