/*
 * Persists a DaemonStartupProcessInfo record as JSON in process_info.json and turns it back into a
 * DaemonProcess that wraps a ProcessHandle. Writes go through atomicWrite, which stages the
 * content in a sibling file before moving it over the target. findDaemonProcessSafe reads the
 * record, and resolveProcessHandle then compares the stored process token with the PID's current
 * token. Without a stored token, the decision is left to daemonProcessHandle. A missing or
 * unreadable record, a token mismatch or a resolution failure each give null after logging.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.entry.main.daemonProcessHandle
import com.jetbrains.app.daemon.os.process.token.processTokenSafe
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.libraries.ex.kotlin.nio.file.atomicMoveTo
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.jvm.optionals.getOrNull
import kotlinx.serialization.json.Json
import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger tag "process-info"

private val startupProcessInfoFilePath: Path
  get() = DaemonPaths.dataDirectory.resolve("process_info.json")

fun writeStartupProcessInfoSafe(info: DaemonStartupProcessInfo) {
  startupProcessInfoFilePath.writeStartupProcessInfoSafe(info)
}

@VisibleForTesting
internal fun Path.writeStartupProcessInfoSafe(info: DaemonStartupProcessInfo) {
  try {
    // No directories are created here, so the data directory must already exist, or the failure is
    // only logged.
    atomicWrite(Json.encodeToString<DaemonStartupProcessInfo>(info))
  } catch (t: Throwable) {
    LOG.error("Failed to write process info", t)
  }
}

//TODO try to do so that I don't need to suppress these `hierarchical` warnings
@Suppress("HierarchicalMethodCallViolation")
fun Path.atomicWrite(content: String) {
  // For process_info.json the staging file is process_info.json.inprogress, in the same directory,
  // so the target itself is never written to directly.
  val staging = resolveSibling("${name}.inprogress")
  staging.writeText(content) // Always UTF-8
  staging.atomicMoveTo(this)
}

fun readStartupProcessInfoSafe(): DaemonStartupProcessInfo? {
  return startupProcessInfoFilePath.readStartupProcessInfoSafe()
}

@VisibleForTesting
internal fun Path.readStartupProcessInfoSafe(): DaemonStartupProcessInfo? {
  return try {
    Json.decodeFromString<DaemonStartupProcessInfo>(readText())
  }
  catch (t: NoSuchFileException) {
    // Missing file means no daemon has recorded its startup yet, so it is logged at debug rather
    // than as an error.
    LOG.debug("Failed to read heartbeat", t)
    null
  }
  catch (t: Throwable) {
    LOG.error("Failed to read heartbeat", t)
    null
  }
}

fun findDaemonProcessSafe(): DaemonProcess? {
  return startupProcessInfoFilePath.findDaemonProcessSafe()
}

@VisibleForTesting
internal fun Path.findDaemonProcessSafe(): DaemonProcess? {
  val info = readStartupProcessInfoSafe() ?: return null
  return info.findDaemonProcessSafe()
}

private fun DaemonStartupProcessInfo.findDaemonProcessSafe(): DaemonProcess? {
  return try {
    val handle = resolveProcessHandle() ?: return null
    DaemonProcess(this, handle)
  } catch (t: Throwable) {
    LOG.error("Cannot find daemon process", t)
    null
  }
}

//TODO try to do so that I don't need to suppress these `hierarchical` warnings
@Suppress("HierarchicalMethodCallViolation")
private fun DaemonStartupProcessInfo.resolveProcessHandle(): ProcessHandle? {
  if (processToken == null) {
    LOG.warn("No process token for $pid, falling back to the command-line match")
    // Without a token, the PID cannot be checked against reuse here, so the decision is left to
    // daemonProcessHandle.
    return pid.daemonProcessHandle()
  }
  // A different token means the PID now belongs to another process, so null is returned without
  // looking up a handle.
  if (processToken != processTokenSafe(pid)) return null
  // Even with a matching token the process may have exited since, and then the empty Optional
  // becomes null.
  return ProcessHandle.of(pid).getOrNull()
}
