package com.jetbrains.app.worker

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val LOG = Logger.tag("worker")

/**
 * Runs [block] after [initialDelay] and then every [period] until the job is cancelled. A failed run
 * is logged and the next one still comes.
 */
fun CoroutineScope.periodicWorker(
  name: String,
  initialDelay: Duration = Duration.ZERO,
  period: Duration,
  block: suspend () -> Unit,
): Job = launch(CoroutineName(name)) {
  delay(initialDelay)
  while (true) {
    try {
      block()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      LOG.error("$name failed", e)
    }
    delay(period)
  }
}
