package com.jetbrains.app.daemon.ssh.deploy

/**
 * Client-specific deploy output callbacks: parsing result lines and handling other stdout lines.
 */
interface SshDeployOutputCallbacks<R>
{
	/** Parse one line after stripping. `null` if not a `~RESULT:`-style line for this client. */
	fun tryParseResult(line: String): R?

	/**
	 * Handles a stdout line that is not a result line. Default: no-op.
	 */
	suspend fun handleCustomStdoutLine(line: String)
	{
	}
}
