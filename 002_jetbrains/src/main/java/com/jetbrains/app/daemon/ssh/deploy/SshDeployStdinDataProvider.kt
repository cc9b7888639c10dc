package com.jetbrains.app.daemon.ssh.deploy

/**
 * Provides data to write to the deploy process stdin.
 */
interface SshDeployStdinDataProvider
{
	/** Data to write to stdin, or null if there is none. */
	suspend fun getStdinData(): ByteArray?
}
