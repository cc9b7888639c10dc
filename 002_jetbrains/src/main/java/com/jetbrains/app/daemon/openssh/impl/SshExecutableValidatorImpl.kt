package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("SshExecutableValidatorImpl")

/**
 * This value begins with OPENSSH, so matching OPENSSH alone also covers it.
 */
private const val OPENSSH_WINDOWS = "OpenSSH_for_Windows"
private const val OPENSSH = "OpenSSH"
