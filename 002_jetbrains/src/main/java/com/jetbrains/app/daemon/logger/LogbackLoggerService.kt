package com.jetbrains.app.daemon.logger

import com.jetbrains.app.logger.Level

/** The daemon's log levels, read from and set on Logback; `ROOT` names the root logger. */
class LogbackLoggerService : LoggerService {
  override fun getLevels(): Map<String, Level> = getLogbackLevels().mapValues { it.value.toAppLevel() }

  override fun setLevels(levels: Map<String, Level>) {
    for ((category, level) in levels) setLogbackLevel(category, level.toLogbackLevel())
  }
}
