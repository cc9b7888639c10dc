package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * File-private logger; every entry from this file carries the "ssh-askpass" tag.
 */
private val LOG = Logger.tag("ssh-askpass")
