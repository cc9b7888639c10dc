@file:JvmName("LogRequestKt")

package com.jetbrains.app.daemon.endpoints.test.shared.model

/** Builds a [LogRequest] using the given builder block. */
public fun LogRequest(block: LogRequest.Builder.() -> Unit): LogRequest {
  // The block must assign loggerName, level and message, or build() throws.
  return LogRequest.Builder().apply(block).build()
}
