/*
 * Implements a test API that lets a client probe the daemon: it echoes a greeting, reports the
 * discovered app install directory, throws chosen exceptions, writes log records, looks up SSH
 * command records and asks the server to shut down. Paired calls coordinate through shared
 * one-shot state. awaitCancellation parks on a deferred that cancelAwait cancels. awaitClose
 * publishes its continuation so that awaitClosePublished returns, and it releases
 * awaitCloseCancelled when it ends. shutdownServer completes the signal that the owner passed in.
 */
package com.jetbrains.app.daemon.endpoints.test.server

import com.jetbrains.app.daemon.applications.JetBrainsApp
import com.jetbrains.app.daemon.endpoints.ssh.server.SshCommandRecordEntity
import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.daemon.endpoints.test.shared.model.JetBrainsAppDiscoveryResponse
import com.jetbrains.app.daemon.endpoints.test.shared.model.LogRequest
import com.jetbrains.app.daemon.endpoints.test.shared.model.SshCommandRecordResponse
import com.jetbrains.app.logger.Level
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.log
import com.jetbrains.app.logger.tag
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine

internal class DaemonTestApiServerImpl(
  private val serverShutdownSignal: CompletableDeferred<in Unit>,
) : DaemonTestApiServer {

  /**
   * Holds the deferred of the latest awaitCancellation call; a later call replaces it, so
   * cancelAwait reaches only the newest waiter.
   */
  private val pendingCancellation = AtomicReference<CompletableDeferred<Unit>>()
  /**
   * Completes once, so only the continuation of the first awaitClose call is published.
   */
  private val awaitCloseContinuation = CompletableDeferred<CancellableContinuation<Unit>>()
  private val awaitCloseCancelled = CompletableDeferred<Unit>()

  override suspend fun hello(greetingName: String): String {
    return "Hello, $greetingName"
  }

  override suspend fun appDiscovered(): JetBrainsAppDiscoveryResponse {
    val installDirectory = JetBrainsApp.getOrNull()?.installDirectory
    return JetBrainsAppDiscoveryResponse {
      this.installDirectory = installDirectory
    }
  }

  override suspend fun exceptions(exceptionClass: String, message: String?) {
    when (exceptionClass) {
      "IllegalArgumentException" -> throw IllegalArgumentException(message)
      "IllegalStateException" -> throw IllegalStateException(message)
      else -> throw IllegalArgumentException("Unknown exception class: $exceptionClass")
    }
  }

  override suspend fun awaitCancellation() {
    val deferred = CompletableDeferred<Unit>()
    pendingCancellation.set(deferred)
    // When cancelAwait cancels this deferred, await throws CancellationException, and this call
    // ends cancelled.
    deferred.await()
  }

  override suspend fun cancelAwait() {
    // getAndSet(null) cancels each pending deferred at most once; with nothing pending, the call
    // does nothing.
    pendingCancellation.getAndSet(null)?.cancel()
  }

  override suspend fun awaitClose() {
    try {
      // The continuation is never resumed here, so this suspends until the calling coroutine is
      // cancelled.
      suspendCancellableCoroutine<Unit> { continuation ->
        awaitCloseContinuation.complete(continuation)
      }
    }
    finally {
      // Runs on cancellation as well, so awaitCloseCancelled waiters are released however
      // awaitClose ends.
      awaitCloseCancelled.complete(Unit)
    }
  }

  override suspend fun awaitClosePublished() {
    awaitCloseContinuation.await()
  }

  override suspend fun awaitCloseCancelled() {
    awaitCloseCancelled.await()
  }

  override suspend fun log(request: LogRequest) {
    // Any level not listed fails through error with IllegalStateException.
    val level = when (request.level) {
      LogLevel.TRACE -> Level.TRACE
      LogLevel.DEBUG -> Level.DEBUG
      LogLevel.INFO -> Level.INFO
      LogLevel.WARN -> Level.WARN
      LogLevel.ERROR -> Level.ERROR
      else -> error("Unknown log level ${request.level}")
    }
    Logger.tag(request.loggerName).log(level, request.message, null)
  }

  override suspend fun shutdownServer() {
    Logger.info("Complying with the request to shut down the server")
    serverShutdownSignal.complete(Unit)
  }

  override suspend fun sshCommandRecord(connectionHandle: String, processId: String): SshCommandRecordResponse {
    return SshCommandRecordResponse {
      // pid stays null when no record matches the handle and process id.
      pid = SshCommandRecordEntity.find(connectionHandle, processId)?.pid
    }
  }
}
