/*
 * Contract that builds a log-message prefix from an environment ID and a class name.
 */
package com.jetbrains.app.daemon.ssh.deploy

interface SshDeployLoggingCallbacks
{
	fun getLogMessagePrefix(environmentId: String, className: String): String
}
