/*
 * Checks whether a path runs an OpenSSH client by running it with -V on the IO dispatcher and
 * matching the start of its trimmed output. Failures to start it and non-matching banners both
 * become logged Failure results rather than exceptions.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("SshExecutableValidatorImpl")

private const val OPENSSH_WINDOWS = "OpenSSH_for_Windows"
private const val OPENSSH = "OpenSSH"

/** Accepts an executable whose `-V` banner names OpenSSH. */
class SshExecutableValidatorImpl : SshExecutableValidator {
  override suspend fun validate(path: String): SshExecutableValidator.Result = withContext(Dispatchers.IO) {
    val banner = try {
      // Merging stderr into the read stream captures the banner whichever stream it is written to;
      // readText waits for end of stream before waitFor reaps the process.
      val process = ProcessBuilder(path, "-V").redirectErrorStream(true).start()
      process.inputStream.bufferedReader().readText().trim().also { process.waitFor() }
    } catch (e: IOException) {
      LOG.warn("Cannot run $path", e)
      return@withContext SshExecutableValidator.Result.Failure(e.message ?: "cannot run")
    }
    when {
      // Any banner starting with OPENSSH passes, including the Windows one, and its full text
      // becomes the Success value.
      banner.startsWith(OPENSSH_WINDOWS) || banner.startsWith(OPENSSH) -> SshExecutableValidator.Result.Success(banner)
      else -> SshExecutableValidator.Result.Failure("Not OpenSSH: $banner").also { LOG.warn("$path: ${it.reason}") }
    }
  }
}
