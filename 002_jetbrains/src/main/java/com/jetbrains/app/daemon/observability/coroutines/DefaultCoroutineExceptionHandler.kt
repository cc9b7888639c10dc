package com.jetbrains.app.daemon.observability.coroutines

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName

/**
 * Private to this file, so no other file in the package can log through it.
 */
private val LOG = Logger.tag("coroutine-exception-handler")

/** Logs the failures of coroutines that no parent takes, instead of leaving them to the thread. */
class DefaultCoroutineExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    LOG.error("Uncaught exception in coroutine ${context[CoroutineName]?.name ?: context}", exception)
  }
}
