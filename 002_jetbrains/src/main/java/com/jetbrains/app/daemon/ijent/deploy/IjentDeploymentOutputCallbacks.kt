/*
 * Interprets lines printed on stdout by the remote deploy process. Status lines and self-check
 * lines update the shared deployment tracker. A line with the output marker that carries valid
 * JSON becomes the final deploy result.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentProcessTracker
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentStatus
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil
import com.jetbrains.app.daemon.ssh.deploy.SshDeployOutputCallbacks
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class IjentDeploymentOutputCallbacks(
  private val statusTracker: IjentDeploymentProcessTracker,
  private val logger: Logger,
) : SshDeployOutputCallbacks<IjentDeployResult> {

  override suspend fun handleCustomStdoutLine(line: String) {
    // The two prefix checks are independent, so each line is tested against both.
    if (line.startsWith(STATUS_PREFIX)) {
      val status = line.removePrefix(STATUS_PREFIX).trim()
      statusTracker.updateStatus(IjentDeploymentStatus.createFromStatusLine(status))
    }

    if (line.startsWith(SELF_CHECK_PREFIX)) {
      // When no JSON payload can be extracted, falls back to the trimmed text after the prefix.
      // Unlike tryParseResult, malformed JSON here is not caught and propagates.
      val payload = SharedDeployUtil.extractJsonPayload(line, SELF_CHECK_PREFIX) ?: line.removePrefix(SELF_CHECK_PREFIX).trim()
      val result = Json.decodeFromString<IjentSelfCheckResult>(payload)
      val status = IjentDeploymentStatus.SelfCheckCompleted(version = result.version, cpuArch = result.cpuArch, pid = result.pid)
      statusTracker.updateStatus(status)
    }
  }

  override fun tryParseResult(line: String): IjentDeployResult? {
    val payload = SharedDeployUtil.extractJsonPayload(line, OUTPUT_PREFIX) ?: return null
    // Undecodable JSON yields null, so the caller treats the line as not yet the result.
    val ijentDeployResult = try {
      Json.decodeFromString<IjentDeployResult>(payload)
    }
    catch (_: SerializationException) {
      null
    } ?: return null
    info(logger, "Ijent listens on port: ${ijentDeployResult.remotePort} -> exiting deploy process")
    return ijentDeployResult
  }

  private companion object {
    private const val OUTPUT_PREFIX = "~OUTPUT: "
    private const val STATUS_PREFIX = "~STATUS: "

    /**
     * Has no trailing space, unlike the others, hence the trim in the fallback.
     */
    private const val SELF_CHECK_PREFIX = "~SELF-CHECK:"
  }
}
