/*
 * Contract for opening an OpenSshConnection from OpenSSH options, a prompt handler and connection
 * details, as a suspending call.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshPromptHandler

interface SshConnectionService {
  suspend fun connect(
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo,
  ): OpenSshConnection
}
