package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Private to this file; the tag names the server class in log output.
 */
private val LOG = Logger.tag("DaemonSshApiServerImpl")
