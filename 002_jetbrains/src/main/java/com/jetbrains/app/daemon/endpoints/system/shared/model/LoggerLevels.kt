package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

/** Log levels by logger name; `ROOT` is the root logger. */
@Serializable
data class LoggerLevels(
  val levels: Map<String, LogLevel>,
) {
  class Builder {
    var levels: Map<String, LogLevel> = emptyMap()

    internal fun build(): LoggerLevels = LoggerLevels(levels)
  }
}
