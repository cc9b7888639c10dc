/*
 * Declares a suspending deploy step that returns an SSH process paired with an integer, or null.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.ssh.SshProcess

interface IjentDeployer {
  suspend fun deploy(context: IjentDeploymentContext): Pair<SshProcess, Int>?
}
