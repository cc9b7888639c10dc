/*
 * Routes app log messages to Logback: the last tag picks the Logback logger, or ROOT when there
 * are no tags, and the app level is mapped to a Logback level before the text and cause are passed
 * on.
 */
package com.jetbrains.app.daemon.logger

import ch.qos.logback.classic.LoggerContext

import com.jetbrains.app.logger.Level as AppLevel
import com.jetbrains.app.logger.LogMessage
import com.jetbrains.app.logger.Logger

class LogbackLogger(private val context: LoggerContext) : Logger {
  override fun log(message: LogMessage) {
    val category = message.tags.lastOrNull() ?: "ROOT"
    val logger = context.getLogger(category)
    val levelToLog = message.level.toLogbackLevel()
    // Drops the message when the logger's effective level filters it out, for example a DEBUG
    // message while the root level is INFO.
    if (!logger.isEnabledFor(levelToLog)) {
      return
    }
    when (message.level) {
      AppLevel.ERROR -> logger.error(message.message, message.cause)
      AppLevel.WARN -> logger.warn(message.message, message.cause)
      AppLevel.INFO -> logger.info(message.message, message.cause)
      AppLevel.DEBUG -> logger.debug(message.message, message.cause)
      AppLevel.TRACE -> logger.trace(message.message, message.cause)
    }
  }
}
