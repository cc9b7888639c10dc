/*
 * Answers a remote deploy script's request for a file. The upload is delegated to
 * IjentDownloadRequestHandler, and the elapsed time is logged. A marker is then written to the SSH
 * process's input so the remote side can continue. The marker is sent only after handle returns,
 * so the remote script waits until the file is in place.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil
import com.jetbrains.app.daemon.ssh.deploy.SshDeployDownloadRequestHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess

import java.time.Duration
import java.time.Instant

class IjentDeploymentDownloadRequestHandler(
  private val downloadRequestHandler: IjentDownloadRequestHandler,
  private val logger: Logger,
) : SshDeployDownloadRequestHandler {

  override suspend fun handleDownloadRequest(url: String, remotePath: String, sshConnection: SshConnection, command: SshProcess, isWindowsHost: Boolean) {
    val startTs = Instant.now()
    // Chooses the newline style of the remote host, so the marker is parsed correctly on Windows
    // and other hosts alike.
    val newLine = SharedDeployUtil.getHostNewLine(isWindowsHost)
    info(logger, "Received request to upload file \'$url\' to \'$remotePath\'")
    // The returned local path is used only in the log line below.
    val localPath = downloadRequestHandler.handle(url = url, remotePath = remotePath, isWindowsHost = isWindowsHost)
    info(logger, "Uploaded \'$localPath\' to $remotePath in ${Duration.between(startTs, Instant.now())}")
    // The URL is followed by two host newlines. If handle throws, this line is never reached and
    // no marker is sent.
    val writeEndDownloadEventCmd = "~END DOWNLOAD FILE $url$newLine$newLine"
    command.consumeInput(writeEndDownloadEventCmd.toByteArray(Charsets.UTF_8))
  }
}
