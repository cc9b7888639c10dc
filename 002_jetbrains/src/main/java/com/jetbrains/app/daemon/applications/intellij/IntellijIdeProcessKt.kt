/*
 * Launches a coroutine that starts a job for each IntellijIdeProcess entity. Each job logs the
 * pid, mode and install directory, then runs processWatcherBody on the pid inside useEntity for
 * that entity.
 */
@file:JvmName("IntellijIdeProcessKt")

package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.applications.processWatcherBody
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import fleet.kernel.useEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val LOG = Logger.tag("IntellijIdeProcess")

fun CoroutineScope.intellijProcessWatcherWorker() = launch {
    each(IntellijIdeProcess).launchOnEach {
        useEntity(it) {
            LOG.info("Watching process ${it.pid} (mode ${it.mode}, at '${it.ide.installDirectory}')")
            //todo: can we just attach to process exit code instead?
            processWatcherBody(it.pid)
        }
    }
}
