/*
 * Publishes the daemon's startup progress by rewriting the startup process info record on each
 * phase change and on a fixed heartbeat until the server has started, and creates or removes the
 * PID file from the same writer. A conflated channel joins the two triggers: the heartbeat
 * coroutine and startupPhase each send a Unit, and a single writer coroutine drains the channel,
 * so a burst of requests collapses into one write of the latest phase. Only that writer touches
 * pidFileWritten. Constructing the reporter starts both coroutines in cs at once.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.entry.main.daemonStartupHeartbeatInterval
import com.jetbrains.app.daemon.entry.main.daemonStartupTimeout
import com.jetbrains.app.daemon.entry.main.pidFilePath
import com.jetbrains.app.daemon.entry.main.writePidFile
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import kotlin.io.path.deleteIfExists
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val LOG = Logger tag "startup-reporter"

class StartupReporter(
  private val processStartNanos: Long,
  private val cs: CoroutineScope = GlobalScope,
) {
  /**
   * Volatile because startupPhase sets it from the caller's thread while the writer coroutine
   * reads it.
   */
  @Volatile
  private var phase: StartupPhase = StartupPhase.LOCK_ACQUIRED

  @Volatile
  private var pidFileWritten: Boolean = false

  /**
   * With CONFLATED, trySend never suspends, and an unconsumed request simply merges with the next
   * one.
   */
  private val writeRequests = Channel<Unit>(Channel.CONFLATED)

  private val heartbeatJob: Job = cs.launch(CoroutineName("startup-process-info-heartbeat") + Dispatchers.IO.limitedParallelism(1)) {
    while (true) {
      // The request is sent before the delay, so a first record is written right after
      // construction.
      writeRequests.trySend(Unit)
      delay(daemonStartupHeartbeatInterval)
    }
  }

  init {
    cs.launch(CoroutineName("startup-process-info-writer") + Dispatchers.IO.limitedParallelism(1)) {
      for (e in writeRequests) writeStartupProcessInfoSafe()
    }
  }

  fun startupPhase(phase: StartupPhase) {
    this.phase = phase
    writeRequests.trySend(Unit)
    // The request sent just above is still delivered. After SERVER_STARTED, only further
    // startupPhase calls cause writes.
    if (phase == StartupPhase.SERVER_STARTED) heartbeatJob.cancel()
  }

  private fun writeStartupProcessInfoSafe() {
    // The nanoseconds elapsed since processStartNanos are passed positionally, and the record's
    // age is compared with daemonStartupTimeout below.
    val info = DaemonStartupProcessInfo(
      version = DaemonVersion.CURRENT_STRING,
      pid = currentPid,
      processToken = currentProcessToken,
      System.nanoTime() - processStartNanos,
      phase = phase,
    )
    writeStartupProcessInfoSafe(info)

    // Restarting removes a PID file written by this reporter and clears the flag, so with STARTED,
    // then RESTARTING, then STARTED the file is written, deleted and written again.
    if (info.phase == StartupPhase.SERVER_RESTARTING) {
      if (pidFileWritten) {
        pidFileWritten = false
        deletePidFileSafe()
      }
    }
    else {
      // The PID file is written once the server has started or the startup timeout has elapsed.
      if (info.phase == StartupPhase.SERVER_STARTED || info.age >= daemonStartupTimeout) {
        if (!pidFileWritten) {
          // The flag is set before the write, so a failed write is logged and not retried.
          pidFileWritten = true
          writePidFileSafe()
        }
      }
    }
  }

  private fun writePidFileSafe() {
    try {
      writePidFile(pidFilePath)
    } catch (t: Throwable) {
      LOG.error("Failed to write PID file", t)
    }
  }

  private fun deletePidFileSafe() {
    try {
      pidFilePath.deleteIfExists()
    } catch (t: Throwable) {
      LOG.error("Failed to delete PID file", t)
    }
  }
}
