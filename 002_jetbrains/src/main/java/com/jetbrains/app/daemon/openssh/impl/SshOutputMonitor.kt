package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

private val LOG = Logger.tag("OpenSshConnection")

/** Told of what the ssh runs of a connection report. */
fun interface ToolboxSshEventHandler {
  fun onSshEvent(event: SshEvent)
}

/** Logs what an ssh run reports and hands it to the connection's event handler, until the run ends. */
internal suspend fun monitorOutput(process: OpenSshProcess, connection: OpenSshConnection) {
  process.events.collect { event ->
    LOG.warn("${connection.sshConnectionId}: $event")
    connection.eventHandler?.onSshEvent(event)
  }
  LOG.info("${connection.sshConnectionId}: $process exited with ${process.awaitFinished()}")
}
