package com.jetbrains.app.daemon.entry.main

import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.shared.DaemonPaths
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.jvm.optionals.getOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/** How often a starting daemon refreshes `process_info.json` until its server runs. */
val daemonStartupHeartbeatInterval: Duration = 1.seconds

/** A daemon still starting after this long is taken as hanging; it writes its PID file anyway. */
val daemonStartupTimeout: Duration = 20.seconds

/** How long the launcher waits for a daemon it started to answer `/status`. */
val daemonStartupStatusPollTimeout: Duration = 30.seconds

/** The running daemon's pid, written once its server has started. */
val pidFilePath: Path
  get() = DaemonPaths.dataDirectory.resolve("daemon.pid")

fun writePidFile(path: Path) {
  path.writeText(currentPid.toString())
}

/** What the PID file says, for the launcher's log when a daemon does not answer. */
fun pidFileDiagnosticInfo(): String = try {
  if (!pidFilePath.exists()) "no PID file at $pidFilePath"
  else {
    val pid = pidFilePath.readText().trim()
    val alive = pid.toLongOrNull()?.let { ProcessHandle.of(it).getOrNull()?.isAlive } ?: false
    "PID file $pidFilePath names $pid (alive: $alive)"
  }
} catch (t: Throwable) {
  "PID file $pidFilePath unreadable: $t"
}

/**
 * The live process with this pid when its command line runs the installed daemon executable in
 * `run` mode, else null: a pid on its own may have been reused by another program.
 */
fun Long.daemonProcessHandle(): ProcessHandle? {
  val handle = ProcessHandle.of(this).getOrNull()?.takeIf { it.isAlive } ?: return null
  val info = handle.info()
  val commandLine = listOfNotNull(info.command().getOrNull()) + info.arguments().getOrNull().orEmpty()
  val executable = DaemonPaths.currentDaemonExecutable
  val executableNames = setOf(executable.toString(), runCatching { executable.toRealPath().toString() }.getOrNull())
  return handle.takeIf { commandLine.lastOrNull() == "run" && commandLine.any { it in executableNames } }
}
