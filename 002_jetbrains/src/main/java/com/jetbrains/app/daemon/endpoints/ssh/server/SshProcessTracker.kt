/*
 * Tracks SSH command processes per connection handle, publishes their error and exit events, and
 * keeps durable command records in step with live OS processes. track writes a record when the
 * process reports a start instant, creates its sockets, stores an owned context in the shared map
 * and launches two coroutines. When the process ends, they remove the context, clean up the
 * sockets and delete the record. reconcileSshCommandRecords deletes records whose process is gone
 * or not marked keep-alive, terminating any live ones first. It adopts the rest as recovered
 * contexts that are watched only for exit.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.warn
import fleet.kernel.change
import kotlin.time.Duration
import kotlin.time.toKotlinInstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

internal class SshProcessTracker(
  private val socketManager: ProcessSocketManager,
  private val scope: CoroutineScope,
) {
  /**
   * Each element pairs the connection handle with an event. With no replay, events emitted while
   * nobody collects are dropped. When the 100-slot buffer is full, emit suspends until the slowest
   * collector catches up.
   */
  private val allEvents = MutableSharedFlow<Pair<String, ProcessEvent>>(extraBufferCapacity = BUFFER_SIZE)

  /**
   * Keyed by connection handle plus process id. It holds both owned and recovered contexts, and
   * writes go through update so concurrent changes are not lost.
   */
  private val allSshProcesses: MutableStateFlow<Map<ProcessContextKey, ProcessContext>> = MutableStateFlow(emptyMap())

  /**
   * Collectors see only events emitted after they subscribe.
   */
  fun getAggregatedProcessEvents(connectionHandle: String): Flow<ProcessEvent> {
    return allEvents
      .filter { (handle, _) -> handle == connectionHandle }
      .map { (_, event) -> event }
  }

  internal suspend fun track(connectionHandle: String, processId: String, process: OpenSshProcess): OwnedProcessContext {
    val startInstant = process.startInstant
    // A record is created only with a start instant, because reconciliation needs pid plus start
    // instant to tell the original process from a reused pid.
    val record = startInstant?.let { instant ->
      change {
        SshCommandRecordEntity.create(
          connectionHandle = connectionHandle,
          processId = processId,
          pid = process.pid,
          processStartInstant = instant,
          keepAlive = false,
        )
      }
    }
    if (record == null) warn(LOG, "SSH command $processId started without process start instant; skipping durable command record")

    val sockets = socketManager.createSocketsForProcess(processId, process)

    val key = ProcessContextKey(connectionHandle, processId)
    val context = OwnedProcessContext(process, sockets)
    // The context is registered before the watcher coroutines start, so the removal in
    // finishProcess cannot run ahead of the insertion.
    allSshProcesses.update { it + (key to context) }

    val eventCollectionJob = subscribeToSshErrors(scope, key, context)
    // The finish watcher joins the error collection job before emitting ProcessExited, so a
    // connection sees error events for a process before its exit event.
    subscribeToProcessFinish(scope, key, context, eventCollectionJob)

    return context
  }

  suspend fun setCommandKeepAlive(connectionHandle: String, processId: String, keepAlive: Boolean): Boolean {
    var updated = false
    // updated is only set inside the change block, so the result is false when no record exists,
    // for example when the process had no start instant.
    change {
      val entity = SshCommandRecordEntity.find(connectionHandle, processId)
      if (entity != null) {
        entity.setKeepAlive(keepAlive)
        updated = true
      }
    }
    return updated
  }

  suspend fun reconcileSshCommandRecords() {
    val toRecover = mutableListOf<Pair<SshCommandRecordEntity, ProcessHandle>>()
    val toDelete = mutableListOf<Pair<SshCommandRecordEntity, ProcessHandle?>>()

    // For example, a record with a matching live process and keepAlive true is recovered. A
    // matching live process with keepAlive false is terminated and its record deleted. A record
    // with no matching process is only deleted.
    SshCommandRecordEntity.all().forEach { entity ->
      val handle = entity.matchingLiveHandle()
      if (handle != null && entity.keepAlive) toRecover += entity to handle
      else toDelete += entity to handle
    }

    toDelete.forEach { (entity, handle) ->
      handle?.let { terminateHandle(it) }
      deleteCommandRecord(ProcessContextKey(entity))
    }

    toRecover.forEach { (entity, handle) ->
      trackRecoveredIfNeeded(entity, handle)
    }
  }

  private suspend fun deleteCommandRecord(key: ProcessContextKey) {
    change {
      SshCommandRecordEntity.find(key.connectionHandle, key.processId)?.let { delete(it) }
    }
  }

  suspend fun terminateProcess(connectionHandle: String, processId: String): Boolean {
    val context = allSshProcesses.value[ProcessContextKey(connectionHandle, processId)]
    if (context == null) {
      warn(LOG, "Process $processId not found in connection $connectionHandle")
      return false
    }

    // For recovered processes, the result reports whether the process actually ended. For owned
    // processes, the close is requested without waiting and true is returned.
    return when (context) {
      is RecoveredProcessContext -> terminateHandle(context.processHandle)
      is OwnedProcessContext -> {
        context.process.close(forcefully = false)
        true
      }
    }
  }

  suspend fun closeInput(connectionHandle: String, processId: String): Boolean {
    val context = allSshProcesses.value[ProcessContextKey(connectionHandle, processId)]
    if (context == null) {
      warn(LOG, "Process $processId not found in connection $connectionHandle")
      return false
    }

    when (context) {
      is RecoveredProcessContext -> {
        warn(LOG, "Process $processId in connection $connectionHandle does not have input available")
        // True is returned although nothing was closed, since a recovered process has no input
        // stream here.
        return true
      }

      is OwnedProcessContext -> {
        // Any stdin reader still running is joined before the process input is closed.
        context.sockets.activeStdinReader.get()?.join()
        context.process.closeInput()
      }
    }

    return true
  }

  private fun SshCommandRecordEntity.matchingLiveHandle(): ProcessHandle? {
    val handle = ProcessHandle.of(pid).orElse(null) ?: return null
    if (!handle.isAlive) return null
    val startInstant = handle.info().startInstant().orElse(null)?.toKotlinInstant()
    // If the OS reports no start instant, the comparison with the stored non-null instant fails
    // and the record counts as having no live process.
    return if (startInstant == processStartInstant) handle else null
  }

  private fun trackRecoveredIfNeeded(entity: SshCommandRecordEntity, processHandle: ProcessHandle) {
    val key = ProcessContextKey(entity)
    // An already tracked key is skipped, so reconciling twice does not launch a second exit
    // watcher.
    if (key in allSshProcesses.value) return
    val context = RecoveredProcessContext(processHandle)
    allSshProcesses.update { it + (key to context) }
    scope.launch {
      processHandle.onExit().await()
      finishProcess(key, context)
    }
  }

  private fun subscribeToSshErrors(
    scope: CoroutineScope,
    key: ProcessContextKey,
    context: OwnedProcessContext,
  ): Job {
    return scope.launch {
      context.process.events.filterIsInstance<SshEvent.SshErrorEvent>().collect { event ->
        allEvents.emit(key.connectionHandle to ProcessEvent.ErrorEvent(key.processId, event.error.toApi()))
      }
    }
  }

  private fun subscribeToProcessFinish(
    scope: CoroutineScope,
    key: ProcessContextKey,
    context: OwnedProcessContext,
    eventCollectionJob: Job,
  ): Job {
    return scope.launch {
      try {
        val exitCode = context.process.awaitFinished()
        eventCollectionJob.join()
        allEvents.emit(key.connectionHandle to ProcessEvent.ProcessExited(key.processId, exitCode))
      } finally {
        // Runs in finally so sockets, the map entry and the record are also cleaned up when the
        // watcher is cancelled.
        finishProcess(key, context)
      }
    }
  }


  private suspend fun finishProcess(key: ProcessContextKey, context: ProcessContext) {
    (context as? OwnedProcessContext)?.sockets?.cleanup?.invoke()
    allSshProcesses.update { it - key }
    try {
      deleteCommandRecord(key)
    }
    catch (e: Exception) {
      // Rethrows if this coroutine was cancelled, so a cancellation caught here propagates instead
      // of being logged as a deletion failure.
      currentCoroutineContext().ensureActive()
      warn(LOG, "Failed to remove SSH command record ${key.processId} after process exit", e)
    }
  }

  /**
   * Asks for graceful termination and waits up to PROCESS_TERMINATE_TIMEOUT, then forces
   * termination and waits once more. The result tells whether the process ended.
   */
  private suspend fun terminateHandle(handle: ProcessHandle): Boolean {
    handle.destroy()
    if (handle.awaitExit(PROCESS_TERMINATE_TIMEOUT)) return true
    handle.destroyForcibly()
    return handle.awaitExit(PROCESS_TERMINATE_TIMEOUT)
  }

}

private const val BUFFER_SIZE = 100

// Timeout for process termination
internal val PROCESS_TERMINATE_TIMEOUT = 5.seconds

private val LOG = Logger.tag("SshProcessTracker")

/** Returns `true` if the process finished before [timeout], otherwise whether it is no longer alive. */
private suspend fun ProcessHandle.awaitExit(timeout: Duration): Boolean =
    withTimeoutOrNull(timeout) {
        onExit().await()
        true
    } ?: !isAlive
