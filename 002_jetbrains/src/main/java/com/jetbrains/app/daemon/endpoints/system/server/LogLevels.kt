package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import com.jetbrains.app.logger.Level

/** The program's log level as the API names it. */
fun Level.toLogLevel(): LogLevel = LogLevel.valueOf(name)

fun LogLevel.toLevel(): Level = Level.valueOf(name)
