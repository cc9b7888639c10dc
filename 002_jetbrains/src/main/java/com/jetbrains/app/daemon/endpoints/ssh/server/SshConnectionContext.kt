/*
 * Pairs a generated connection handle with that SSH connection's info.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.openssh.ConnectionInfo

data class SshConnectionContext(
    val connectionHandle: String,
    val connectionInfo: ConnectionInfo,
)
