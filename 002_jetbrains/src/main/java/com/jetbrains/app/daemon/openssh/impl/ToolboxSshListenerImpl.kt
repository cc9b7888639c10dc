package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("ssh-askpass")
private val notLetterAndNumberRegex = Regex("[^a-zA-Z0-9]")

/**
 * Every character except ASCII letters and digits becomes an underscore, so "a:b-1" gives "a_b_1".
 */
private fun SshConnectionId.normalized() = toString().replace(notLetterAndNumberRegex, "_")
