/*
 * Pairs a running OpenSSH process with the sockets allocated for it, as one ProcessContext case.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess

internal data class OwnedProcessContext(
    val process: OpenSshProcess,
    val sockets: ProcessSocketManager.ProcessSockets,
) : ProcessContext
