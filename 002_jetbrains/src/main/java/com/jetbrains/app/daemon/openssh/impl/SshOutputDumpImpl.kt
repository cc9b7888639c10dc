package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * \W matches any character other than letters, digits and underscore.
 */
private const val nonAlphanumericRegex = """\W"""
private val filesCountLimit = 60

private val LOG = Logger.tag("SshOutputDumpImpl")
