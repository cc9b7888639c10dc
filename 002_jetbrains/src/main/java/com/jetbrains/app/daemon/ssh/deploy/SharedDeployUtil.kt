package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeToSequence

object SharedDeployUtil
{
	const val DEPLOY_RESULT_PREFIX: String = "~RESULT: "

	private const val DEPLOY_ERROR_PREFIX: String = "~ERROR: "
	private const val DEPLOY_EXIT_CODE_PREFIX: String = "~EXIT-CODE: "
	private const val DEPLOY_MAIN_INSTANCE_PID_PREFIX: String = "~MAIN_INSTANCE_PID "
	private const val DEPLOY_BOOTSTRAP_STATE: String = "~STATE: in bootstrap"
	private const val DEPLOY_DOWNLOAD_FILE_PREFIX: String = "~STATE: download file "
	private const val END_DEPLOY_SCRIPT_PREFIX: String = "~END DEPLOY SCRIPT"

	private const val POWERSHELL_AMPERSAND_NOT_ALLOWED: String = "FullyQualifiedErrorId : AmpersandNotAllowed"

	private const val REMOTE_PROTOCOL_PREFIX: String = "debug1: Remote protocol"
	private const val OPENSSH_WINDOWS_MARKER: String = "remote software version OpenSSH_for_Windows"

	private const val SHELL_REQUEST_ACCEPTED_PREFIX: String = "debug2: shell request accepted "
	private const val MUX_CLIENT_REQUEST_SESSION_PREFIX: String = "debug1: mux_client_request_session"
	private const val POSIX_SHELL_NOT_FOUND_MESSAGE: String = "ObjectNotFound: (/bin/sh:String)"
	private const val WINDOWS_PATH_NOT_FOUND_MESSAGE: String = "The system cannot find the path specified."

	private val logger: Logger = Logger.tag("DeployUtils")

	/**
	 * Examples:
	 * _ For line `#FEATURES {"features": ["fs.basic.v2"]}` , `prefix = #FEATURES`
	 * _ For line `#ERROR {"type": "...", "details": "..."}` , `prefix = #ERROR`
	 *
	 * Stops at the first JSON payload, so the rest of the line does not break parsing.
	 * Leading/trailing spaces around the JSON are ignored.
	 */
	fun extractJsonPayload(line: String, prefix: String): String?
	{
		if (!line.startsWith(prefix))
		{
			debug(logger) { "Tried to parse line: $line. Prefix is not $prefix" }
			return null
		}
		val payload = line.removePrefix(prefix).trim()
			.takeUnless { it.isBlank() }
		if (payload == null)
		{
			debug(logger) { "Tried to parse line: $line. It's blank after prefix" }
			return null
		}
		if (!payload.startsWith("{"))
		{
			debug(logger) { "Tried to parse line: $line. It's not a JSON (does not start with '{'" }
			return null
		}
		return try
		{
			// The sequence is lazy, so only the first whitespace-separated JSON value is read and
			// trailing text is never parsed. It is re-serialized compactly, e.g. `{"a": 1} tail`
			// gives `{"a":1}`.
			takeFirstJsonOnly(payload)
		}
		catch (e: SerializationException)
		{
			// A malformed first object yields null, the same result as a wrong prefix.
			debug(logger, "Tried to parse line: $line", e)
			null
		}
	}

	private val maybePowershellCoreRegex: Regex = Regex(pattern = "PowerShell 7.(.*)")
	private val uselessSshDebugLineRegex = Regex(pattern = """^debug2: channel \d+: (rcvd|written) .*$""")

	private fun takeFirstJsonOnly(line: String): String?
	{
		if (line.isBlank())
		{
			warn(logger, "Deploy json payload line is blank!")
			return null
		}

		require(line.isNotBlank()) { "Line should not be blank" }
		//Need this to parse correctly multiply JSON objects
		return Json.decodeToSequence(
			line.byteInputStream(),
			JsonElement.serializer(),
			DecodeSequenceMode.WHITESPACE_SEPARATED
		)
			.firstOrNull()
			?.toString()
	}

	/**
	 * Removes VT100/ANSI escape sequences and control characters from one line of a Windows console/conhost wrapper.
	 *
	 * This is intentionally not a prompt parser. A Windows wrapper command line may:
	 *
	 * - execute via `conhost.exe ... cmd.exe` or direct `cmd.exe`
	 * - print ANSI/VT escape sequences (cursor movements, clears)
	 * - use `\b` (backspace) to hide tokens
	 *
	 * Everything up to the first backspace is dropped, then `cmd.exe`/`conhost.exe` path fragments,
	 * escape sequences and all characters below space (including `\r` and `\n`) are removed,
	 * so that markers like `~RESULT: {json}` can be parsed.
	 */
	fun stripEscapeSequences(
		rawLine: String,
	): String
	{
		// Order matters: the escape regex needs ESC still present, so the control-character filter
		// must run last.
		var cleaned = rawLine
			.substringAfter("\u0008") //Backspace
			.replace(windowsConhostCmdRegex, "")
			.replace(windowsEscapeSequencesRegex, "")
		cleaned = cleaned.filter { it.code >= WINDOWS_1252_WHITESPACE }
		return cleaned
	}

	// Examples:
	// - `\u001b[?25l`
	private val windowsEscapeSequencesRegex =
		"\\u001b[\\[\\]]\\??([0-9]*;?)*[a-zA-Z]?".toRegex(RegexOption.IGNORE_CASE)

	// Code of the space character; everything below it counts as a control character.
	private const val WINDOWS_1252_WHITESPACE = 32

	// Examples:
	// - `;c:\windows\system32\cmd.exe`
	// - `;C:\Windows\System32\conhost.exe`
	private val windowsConhostCmdRegex = Regex(
		";[a-z]:\\\\[a-z0-9]+\\\\system32\\\\(?:cmd|conhost)\\.exe",
		RegexOption.IGNORE_CASE
	)


	// Example: `~ERROR: ENVIRONMENT_VERSION_IS_INCOMPATIBLE_WITH_ECO_VERSION`
	fun extractDeployError(line: String): String?
	{
		// The remainder after the prefix is returned untrimmed.
		return if (line.startsWith(DEPLOY_ERROR_PREFIX)) line.removePrefix(DEPLOY_ERROR_PREFIX) else null
	}

	// Example: `~EXIT-CODE: 0`
	fun parseDeployExitCode(line: String, logger: Logger): Int?
	{
		if (!line.startsWith(DEPLOY_EXIT_CODE_PREFIX))
		{
			return null
		}

		// Trimming lets `~EXIT-CODE: 0\r` or trailing spaces still parse as 0.
		val stringExitCode = line.removePrefix(DEPLOY_EXIT_CODE_PREFIX).trim()
		val exitCode = stringExitCode.toIntOrNull()
		if (exitCode == null)
		{
			// The failure is only logged; the caller gets null, just as for a line without the
			// prefix.
			error(logger, "Could not convert exit code string to int: $stringExitCode (from $line)")
		}
		return exitCode
	}

	// Example: `~MAIN_INSTANCE_PID 15`
	fun parseDeployMainInstancePid(line: String, logger: Logger): Long?
	{
		if (!line.startsWith(DEPLOY_MAIN_INSTANCE_PID_PREFIX))
		{
			return null
		}

		val stringPid = line.removePrefix(DEPLOY_MAIN_INSTANCE_PID_PREFIX).trim()
		val pid = stringPid.toLongOrNull()
		if (pid == null)
		{
			// The failure is only logged; the caller gets null, just as for a line without the
			// prefix.
			error(logger, "Could not convert main instance PID string to long: $stringPid (from $line)")
		}
		return pid
	}

	// Example: `~STATE: in bootstrap`
	fun isInDeployBootstrapState(line: String): Boolean
	{
		// Matches anywhere in the line, unlike the prefix checks.
		return line.contains(DEPLOY_BOOTSTRAP_STATE)
	}

	data class DownloadFileRequest(val url: String, val remotePath: String)

	// Example: `~STATE: download file <put-url-to-download-to>:::<path-to-eco-in-remote-host>`
	fun parseDeployDownloadFileRequest(line: String): DownloadFileRequest?
	{
		if (!line.startsWith(DEPLOY_DOWNLOAD_FILE_PREFIX))
		{
			return null
		}

		/**
		 * Splits on `:::` and trims both parts. A line with no `:::` throws
		 * IndexOutOfBoundsException during destructuring, and anything after a second `:::` is
		 * dropped.
		 */
		val (url, remotePath) = line.removePrefix(DEPLOY_DOWNLOAD_FILE_PREFIX).split(":::").map { it.trim() }
		return DownloadFileRequest(url, remotePath)
	}

	fun isEndDeployScriptLine(line: String): Boolean
	{
		return line.startsWith(END_DEPLOY_SCRIPT_PREFIX)
	}

	fun shouldRetryBootstrapAsPowerShell(line: String): Boolean
	{
		return line.contains(POWERSHELL_AMPERSAND_NOT_ALLOWED)
	}

	fun isMaybePowershellCore(line: String): Boolean
	{
		return maybePowershellCoreRegex.containsMatchIn(line)
	}

	fun isRemoteWindowsOpenSshLine(line: String): Boolean
	{
		// Both must hold: the ssh remote-protocol debug line and the Windows OpenSSH version text.
		return line.startsWith(REMOTE_PROTOCOL_PREFIX) && line.contains(OPENSSH_WINDOWS_MARKER)
	}

	fun isSshShellRequestAcceptedLine(line: String): Boolean
	{
		return line.startsWith(SHELL_REQUEST_ACCEPTED_PREFIX)
			|| line.startsWith(MUX_CLIENT_REQUEST_SESSION_PREFIX)
	}

	fun isMissingPosixShellLine(line: String): Boolean
	{
		return line.contains(POSIX_SHELL_NOT_FOUND_MESSAGE)
			|| line.contains(WINDOWS_PATH_NOT_FOUND_MESSAGE)
	}

	/** E.g. lines like
	 * `debug2: channel 0: rcvd ext data 7`
	 * `debug2: channel 0: written 7 to efd 7`
	 */
	fun isUselessSshDebugLine(line: String): Boolean
	{
		// Needs a whole-line match; a line that only contains this text elsewhere is not filtered.
		return uselessSshDebugLineRegex.matches(line)
	}

	// CRLF for Windows hosts, LF otherwise.
	fun getHostNewLine(isWindowsHost: Boolean): String = if (isWindowsHost) "\r\n" else "\n"
}
