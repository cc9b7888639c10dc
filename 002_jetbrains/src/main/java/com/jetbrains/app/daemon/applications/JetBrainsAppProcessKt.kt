/*
 * Starts a coroutine that reacts to each process entity by launching a job that logs the entity's
 * pid and runs processWatcherBody with it.
 */
@file:JvmName("JetBrainsAppProcessKt")

package com.jetbrains.app.daemon.applications

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

private val LOG = Logger.tag("JetBrainsAppProcess")

// Watches every registered process for as long as its entity exists.
fun CoroutineScope.launchJetBrainsAppProcessWorker(): Job = launch {
  // launchOnEach starts a separate job for each matching entity, so several processes are watched
  // at the same time.
  each(JetBrainsAppProcess).launchOnEach {
    it.useEntity { process ->
      LOG.info("Watching process ${process.pid}")
      processWatcherBody(process.pid)
    }
  }
}
