/*
 * Periodically merges stray log files in the daemon log directory into two rolling logs. Rolled
 * daemon logs from earlier processes go into daemon.log, and satellite logs beyond the ten most
 * recently modified go into satellite.log. Files are merged oldest-modified first, and each file
 * is deleted once its bytes are written. Writing uses a private logback context with a rolling
 * file appender and a pass-through encoder. The context, encoder and appender are started in that
 * order and stopped in reverse.
 */
package com.jetbrains.app.daemon.logger

import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.core.Appender
import ch.qos.logback.core.rolling.RollingFileAppender
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.worker.periodicWorker
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteIfExists
import kotlin.io.path.inputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

const val SATELLITE_LOG_FILE_NAME = "satellite.log"
const val DAEMON_LOG_FILE_NAME = "daemon.log"
/**
 * With 13 satellite files, 13 - 10 = 3 of the oldest are merged and 10 stay.
 */
const val MAX_SATELLITE_FILES_TO_KEEP = 10

private val LOG = Logger.tag("log-housekeeper")
/**
 * A name is skipped if it equals an entry or starts with the entry's stem plus a dot. For example,
 * "satellite.1.log" is skipped because of "satellite.log".
 */
private val EXCLUDED_LOG_FILE_NAMES = setOf(
  STDERR_PIPE_FILE_NAME,
  STDOUT_PIPE_FILE_NAME,
  "jetbrainsd-helper.log",
  SATELLITE_LOG_FILE_NAME,
  DAEMON_LOG_FILE_NAME,
)

/**
 * Any daemon-*.log that lacks the current process's prefix counts as a previous daemon log.
 */
private const val daemonLogPrefix = "daemon-"
// Log files of the running daemon start with this prefix and are left alone
private val currentDaemonLogPrefix = logFileShortName(DAEMON_LOG_PROCESS_NAME) + "."

fun CoroutineScope.launchLogHousekeeper(): Job = periodicWorker("log-housekeeper", 10.minutes, 24.hours) {
  withContext(Dispatchers.IO) {
    consolidateLogs(DaemonPaths.logDirectory)
  }
}

fun consolidateLogs(logDirectory: Path) {
  // If the directory is missing, nothing happens.
  if (!Files.exists(logDirectory)) return
  // The directory is listed once and the list is shared by both passes. The satellite filter
  // rejects every "daemon-" name, so files deleted by the first pass never reach the second.
  val allLogFiles = logDirectory.listDirectoryEntries("*.log")

  consolidatePreviousDaemonLogs(logDirectory, allLogFiles)
  consolidateSatelliteLogs(logDirectory, allLogFiles)
}

private fun consolidatePreviousDaemonLogs(logDirectory: Path, allLogFiles: List<Path>) {
  val previousDaemonLogs = allLogFiles.filterTo(ArrayList()) { path ->
    val name = path.name
    name.startsWith(daemonLogPrefix) && !name.startsWith(currentDaemonLogPrefix)
  }
  if (previousDaemonLogs.isEmpty()) {
    LOG.debug("Found 0 previous daemon log files, no cleanup needed")
    return
  }

  LOG.debug("Found ${previousDaemonLogs.size} previous daemon log files, consolidating...")
  if (previousDaemonLogs.size > 1) {
    // Sorting by modification time writes older content first. The sort is skipped when there is
    // only one file.
    previousDaemonLogs.sortBy(Files::getLastModifiedTime)
  }
  consolidate(previousDaemonLogs, logDirectory.resolve(DAEMON_LOG_FILE_NAME))
  LOG.info("Consolidated ${previousDaemonLogs.size} previous daemon logs into $DAEMON_LOG_FILE_NAME")
}

private fun consolidateSatelliteLogs(logDirectory: Path, allLogFiles: List<Path>) {
  val satelliteFiles = allLogFiles.filterTo(ArrayList()) { path ->
    val name = path.name
    // The two consolidated targets and their rolled archives (daemon.1.log) are excluded, so
    // neither is ever appended into itself.
    !name.startsWith(daemonLogPrefix) && EXCLUDED_LOG_FILE_NAMES.none { name == it || name.startsWith(it.removeSuffix(".log") + ".") }
  }
  val satelliteFileCount = satelliteFiles.size
  // Zero or fewer files over the limit means there is nothing to merge.
  val toConsolidateCount = satelliteFileCount - MAX_SATELLITE_FILES_TO_KEEP
  if (toConsolidateCount <= 0) {
    LOG.debug("Found $satelliteFileCount satellite log files, no cleanup needed")
    return
  }

  LOG.debug("Found $satelliteFileCount satellite log files, consolidating...")
  if (satelliteFiles.size > 1) {
    satelliteFiles.sortBy(Files::getLastModifiedTime)
  }
  // Oldest files first, so the most recent ones are kept
  val oldestSatelliteFiles = satelliteFiles.take(toConsolidateCount)
  consolidate(oldestSatelliteFiles, logDirectory.resolve(SATELLITE_LOG_FILE_NAME))
  LOG.info("Consolidated $toConsolidateCount satellite files into $SATELLITE_LOG_FILE_NAME")
}

// Appends the raw content of each file to the rolling log, then deletes the file
private fun consolidate(files: List<Path>, logFile: Path) {
  withRollingAppender(logFile) { appender ->
    val buf = ByteArray(4096)
    for (file in files) {
      // A header line names the source file so the merged log can be split back by origin.
      appender.doAppend("----- ${file.name} -----\n".toByteArray())
      file.inputStream().buffered().use {
        while (true) {
          // read returns -1 at end of stream, which ends the loop.
          val bytesRead = it.read(buf)
          if (bytesRead <= 0) break
          // The appender takes whole arrays, so a short read passes a copy of only the filled
          // bytes. A full read passes the shared buffer itself.
          if (bytesRead < buf.size) appender.doAppend(buf.copyOf(bytesRead))
          else appender.doAppend(buf)
        }
      }
      // Deletion happens only after the file has been read to the end. If reading throws, the
      // exception leaves the loop and the file stays on disk.
      file.deleteIfExists()
    }
  }
}

/**
 * The LoggerContext is created fresh here, separate from any other logback context. Each
 * AutoCloseable.use stops its component even if an exception is thrown.
 */
private fun withRollingAppender(logFile: Path, block: (Appender<ByteArray>) -> Unit) {
  val context = LoggerContext()
  AutoCloseable { context.stop() }.use {
    val encoder = IdentityLineEncoder().also {
      it.context = context
      it.start()
    }
    AutoCloseable { encoder.stop() }.use {
      val appender = RollingFileAppender<ByteArray>().also {
        it.context = context
        it.name = "collector-rolling"
        it.file = logFile.absolutePathString()
        it.encoder = encoder
        // Appending keeps whatever the target log already holds.
        it.isAppend = true
        configureRollingPolicy(context, it, logFile)
        it.start()
      }
      AutoCloseable { appender.stop() }.use {
        block(appender)
      }
    }
  }
}
