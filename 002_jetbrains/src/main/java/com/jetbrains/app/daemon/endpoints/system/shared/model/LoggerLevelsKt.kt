@file:JvmName("LoggerLevelsKt")

package com.jetbrains.app.daemon.endpoints.system.shared.model

/** Builds a [LoggerLevels] using the given builder block. */
public fun LoggerLevels(block: LoggerLevels.Builder.() -> Unit): LoggerLevels =
  LoggerLevels.Builder().apply(block).build()
