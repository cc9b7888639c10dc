/*
 * Declares a logger tagged daemon-ssh and a 15-second timeout constant.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private const val SSH_KEYGEN_TIMEOUT_SECONDS = 15L

private val LOG = Logger.tag("daemon-ssh")
