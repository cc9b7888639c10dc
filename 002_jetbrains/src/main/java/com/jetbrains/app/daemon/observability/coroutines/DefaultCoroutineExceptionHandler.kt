package com.jetbrains.app.daemon.observability.coroutines

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Private to this file, so no other file in the package can log through it.
 */
private val LOG = Logger.tag("coroutine-exception-handler")
