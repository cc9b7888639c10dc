/*
 * Suspends until the process with the given pid exits, and returns at once when no handle can be
 * obtained, for example because the process no longer exists.
 */
package com.jetbrains.app.daemon.applications

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.future.await

private val LOG = Logger.tag("ProcessWatcherUtil")

internal suspend fun processWatcherBody(pid: Long) {
  val processHandle = ProcessHandle.of(pid).orElse(null) ?: run {
    LOG.info("Removing process ${pid} because we couldn't get its handle")
    return
  }
  processHandle.onExit().await()
  LOG.info("Removing process ${pid} because it exited")
}
