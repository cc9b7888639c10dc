package com.jetbrains.app.daemon.logger

import com.jetbrains.app.logger.Level

/**
 * Interface for a logging service that provides methods to retrieve and set log levels.
 */
interface LoggerService {
  /**
   * Retrieves a map of log levels where the key is the logger name and the value is the log level.
   */
  fun getLevels(): Map<String, Level>

  /**
   * Sets the log levels for the given map of logger names to log levels.
   *
   * @param levels A map of logger names to log levels.
   */
  fun setLevels(levels: Map<String, Level>)
}
