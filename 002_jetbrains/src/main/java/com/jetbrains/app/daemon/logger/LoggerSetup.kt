package com.jetbrains.app.daemon.logger

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger

import java.nio.file.Path

import kotlin.io.path.createDirectories

import org.jetbrains.annotations.VisibleForTesting

/** Name of the file to which the standard error output of the process is redirected. */
const val STDERR_PIPE_FILE_NAME: String = "stderr.log"

/** Name of the file to which the standard output of the process is redirected. */
const val STDOUT_PIPE_FILE_NAME: String = "stdout.log"

/** Name used for the main log of the daemon process. */
const val DAEMON_LOG_PROCESS_NAME: String = "daemon"

/**
 * Filename for storing persistent logging configuration settings.
 */
const val LOGGER_CONFIGURATION_FILE_NAME: String = "logger.txt"

/**
 * Creates a logger with a specific configuration and runs the provided block of code with the logger set up.
 *
 * @param console Whether to log to console.
 * @param fileName Name of the log file (without extension).
 * @param roll Whether to enable log rolling.
 * @param block The block of code to run with the configured logger.
 * @return The result of the block execution.
 */
fun <T> withLogger(console: Boolean = false, fileName: String, roll: Boolean = false, block: () -> T): T {
  val logger = configureLogbackLogger(console, fileName, roll)
  // use() closes the handle from setGlobalDelegate when the block returns or throws.
  return Logger.setGlobalDelegate(logger).use {
    block()
  }
}

/**
 * Gets the path to the log file, creating the log directory if needed.
 *
 * @param processName Name of the process to include in the log file name.
 * @return The path to the log file.
 */
fun logFilePath(processName: String): Path {
  // createDirectories() also succeeds when the directory already exists, so every call may run it.
  return DaemonPaths.logDirectory.createDirectories().resolve(logFileName(processName))
}

/**
 * For example, "daemon" with pid 4321 gives "daemon-4321.log".
 */
private fun logFileName(processName: String) = "${logFileShortName(processName)}.log"

/**
 * Given a process name, returns expected log file name (without extension) for that
 * running process.
 *
 * @param processName name to be inserted in the file.
 * @param pid process ID (can be omitted).
 * @return The log file name for the specified process, without extension.
 */
@VisibleForTesting
fun logFileShortName(processName: String, pid: Long = ProcessHandle.current().pid()): String {
  // When JETBRAINSD_DEBUG_PORT is set to any value, the name drops the pid. Every run then shares
  // "<name>-debug" instead of getting its own file.
  if (System.getenv("JETBRAINSD_DEBUG_PORT") != null) {
    return "$processName-debug"
  } else {
    return "$processName-$pid"
  }
}
