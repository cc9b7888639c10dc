/*
 * Records the current installation process's version, PID and process token as JSON in the daemon
 * data directory, so that another process can detect a live installer other than itself.
 * writeInstallationProcessInfo builds the record and stores it through atomicWrite, which is
 * shared with StartupProcessInfo.kt, and deleteInstallationProcessInfo removes it.
 * activeForeignInstallationProcess reads the record back, resolves the PID to a live
 * ProcessHandle, compares the stored token with processTokenSafe to reject a reused PID, and drops
 * a match that is the caller's own PID. Read and write failures are logged and become null or a
 * no-op rather than being thrown.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.daemon.os.process.token.processTokenSafe
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText
import kotlin.jvm.optionals.getOrNull
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger tag "installation-process-info"

/**
 * Recomputed from DaemonPaths.dataDirectory on each access rather than cached.
 */
@Suppress("HierarchicalMethodCallViolation")
private val installationProcessInfoFilePath: Path
  get() = DaemonPaths.dataDirectory.resolve("installation_process_info.json")

/**
 * Persists this installation process's authenticity fingerprint, read back by [activeForeignInstallationProcess].
 */
fun writeInstallationProcessInfo() {
  val info = DaemonInstallationProcessInfo(
    version = DaemonVersion.CURRENT_STRING,
    pid = currentPid,
    processToken = currentProcessToken,
  )
  installationProcessInfoFilePath.writeInstallationProcessInfoSafe(info)
}

@VisibleForTesting
internal fun Path.writeInstallationProcessInfoSafe(info: DaemonInstallationProcessInfo) {
  try {
    // The data directory may not exist yet, and the staging file inside atomicWrite could not be
    // created without it.
    parent?.createDirectories()
    atomicWrite(Json.encodeToString(info))
  } catch (t: Throwable) {
    LOG.error("Failed to write installation process info at $this", t)
  }
}

/**
 * Best effort removal of the installation process info file.
 */
fun deleteInstallationProcessInfo() {
  try {
    installationProcessInfoFilePath.deleteIfExists()
  } catch (t: Throwable) {
    LOG.warn("Failed to delete installation process info at $installationProcessInfoFilePath", t)
  }
}

@VisibleForTesting
internal fun Path.readInstallationProcessInfoSafe(): DaemonInstallationProcessInfo? {
  return try {
    Json.decodeFromString<DaemonInstallationProcessInfo>(readText())
  } catch (t: NoSuchFileException) {
    LOG.debug("No installation process info at $this", t)
    null
  } catch (t: Throwable) {
    LOG.error("Failed to read installation process info at $this", t)
    null
  }
}

/**
 * The running installation process other than the current one, or null if there is none.
 */
fun activeForeignInstallationProcess(): ProcessHandle? {
  val handle = installationProcessInfoFilePath.findActiveInstallationProcess() ?: return null
  // A record that points at the caller's own PID describes the current process, not a foreign one.
  if (handle.pid() == ProcessHandle.current().pid()) return null
  return handle
}

@VisibleForTesting
internal fun Path.findActiveInstallationProcess(): ProcessHandle? {
  val info = readInstallationProcessInfoSafe() ?: return null
  // ProcessHandle.of gives an empty Optional when no process with that PID exists, which becomes
  // null here.
  val handle = ProcessHandle.of(info.pid).getOrNull() ?: return null
  if (!handle.isAlive) return null
  // The token check runs after the liveness check: a live process that has taken over a recycled
  // PID has a different token, so it is rejected.
  if (!info.validateProcessToken()) return null
  return handle
}

/**
 * Guards against PID reuse. Without a process token, the process is assumed valid.
 */
private fun DaemonInstallationProcessInfo.validateProcessToken(): Boolean {
  // The token field is nullable in the record, so without a token only the PID lookup and liveness
  // decide.
  if (processToken == null) {
    LOG.warn("Cannot validate installation process token for $pid, assuming valid")
    return true
  }
  return processToken == processTokenSafe(pid)
}
