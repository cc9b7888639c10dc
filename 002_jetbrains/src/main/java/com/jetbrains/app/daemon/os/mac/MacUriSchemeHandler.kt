/*
 * Registers a helper bundle as the macOS handler for the URI scheme and keeps it registered.
 * Registration launches the helper through open with a --register argument. A periodic worker then
 * compares the scheme's current owner with the helper's bundle ID, re-registers on mismatch, and
 * cancels itself once the helper bundle is gone. A snapshot launcher script is written first when
 * the environment asks for it.
 */
package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.info.thisBundleDirectory
import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.os.process.CommandRunner
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.uri.handler.shared.URI_SCHEME
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.worker.periodicWorker

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions

import kotlin.io.path.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class MacUriSchemeHandler : SystemUriSchemeHandler {
  /**
   * -n starts a new instance even if the app is already running, and everything after --args
   * reaches the app as arguments.
   */
  override fun appUriHandlerCommand(appBundle: Path, uri: String): List<String> {
    return listOf("/usr/bin/open", "-n", "-a", appBundle.toString(), "--args", uri)
  }

  override suspend fun registerSystemUriSchemeHandler(outerScope: CoroutineScope) {
    writeSnapshotUriHandlerScript()

    // This check runs before the first launch; each poll repeats it, because the bundle can vanish
    // later.
    if (!helperBundle.exists()) {
      error("Helper bundle not found at $helperBundle")
    }

    registerSystemUriSchemeHandler()

    // Declared before assignment so the worker's own lambda can reach its Job and cancel it.
    var workerJob: Job? = null
    workerJob = outerScope.periodicWorker(
      "registerSystemUriSchemeHandler",
      HANDLER_POLL_INTERVAL,
      HANDLER_POLL_INTERVAL,
    ) {
      // The native Launch Services lookup blocks, so it runs on the IO dispatcher.
      withContext(Dispatchers.IO) {
        val currentlyRegisteredBundleId = MacUriSchemeNativeUtil.getCurrentlyRegisteredBundleId(URI_SCHEME)
        // Returning here skips only this tick; the worker keeps polling.
        if (currentlyRegisteredBundleId == HELPER_BUNDLE_ID) {
          return@withContext
        }

        LOG.debug(
          "Bundle ID $currentlyRegisteredBundleId is registered to handle jetbrains scheme, forcing $HELPER_BUNDLE_ID..."
        )

        if (!helperBundle.exists()) {
          LOG.error("Helper bundle no longer found at $helperBundle, stopping periodic re-registration")
          workerJob?.cancel()
          return@withContext
        }

        registerSystemUriSchemeHandler()
      }
    }
  }

  private fun writeSnapshotUriHandlerScript() {
    // A null or blank value means no script is written.
    val snapshotBasePath = System.getenv("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH")
    if (snapshotBasePath.isNullOrBlank()) {
      return
    }

    val scriptPath = DaemonPaths.currentBundleDirectory.resolve(SNAPSHOT_URI_HANDLER_SCRIPT_NAME)
    LOG.debug("Writing snapshot URI handler script at $scriptPath")

    val daemonExecutable = DaemonPaths.currentDaemonExecutable

    // Only ${'$'}1 survives as a literal $1 for the shell to forward; the other placeholders are
    // filled at write time. trimIndent puts the shebang on the first line.
    scriptPath.writeText(
      """
      #!/bin/bash
      set -eux
      export JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH="$snapshotBasePath"
      exec "$daemonExecutable" handleUri "${'$'}1"
      """.trimIndent() + "\n"
    )

    val permissions = PosixFilePermissions.fromString("rwxr-xr-x")
    Files.setPosixFilePermissions(scriptPath, permissions)
  }

  private suspend fun registerSystemUriSchemeHandler() {
    LOG.debug("Registering URI scheme handler via helper at $helperBundle")
    val command = listOf(
      "/usr/bin/open", "-a", helperBundle.toString(), "--args", "--register"
    )
    val result = CommandRunner.runCapturingOutput(command)

    if (result.exitCode == 0) {
      LOG.debug("Helper registration succeeded")

    } else {
      // A non-zero exit is only logged when the output was read; a failed read throws instead.
      result.output.fold(
        onSuccess = {
          LOG.error("Helper process exited with code:${result.exitCode}, output=${it.ifBlank { "<empty>" }}")
        },
        onFailure = { e ->
          throw IOException("Failed to read helper process output (exit code: ${result.exitCode})", e)
        }
      )
    }
  }

  companion object {
    private val LOG = Logger.tag("MacSystemUriSchemeHandler")

    private const val HELPER_BUNDLE_ID = "com.jetbrains.app.daemon.helper"

    private const val SNAPSHOT_URI_HANDLER_SCRIPT_NAME = "snapshot-uri-handler.sh"

    /**
     * Resolved once, when the companion object initialises.
     */
    private val helperBundle: Path = thisBundleDirectory.resolve(Path("Contents", "Helpers", "JetBrains.app"))

    /**
     * Passed as both interval arguments to periodicWorker.
     */
    private val HANDLER_POLL_INTERVAL = 1.minutes
  }
}
