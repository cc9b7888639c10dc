/*
 * Contract for handling a deploy download request, given its URL and remote path plus the SSH
 * context.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess

interface SshDeployDownloadRequestHandler {
    suspend fun handleDownloadRequest(
        url: String,
        remotePath: String,
        sshConnection: SshConnection,
        command: SshProcess,
        isWindowsHost: Boolean,
    )
}
