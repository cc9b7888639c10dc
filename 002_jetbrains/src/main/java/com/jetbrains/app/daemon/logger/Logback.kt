package com.jetbrains.app.daemon.logger

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.ConsoleAppender
import ch.qos.logback.core.FileAppender
import ch.qos.logback.core.encoder.LayoutWrappingEncoder
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy
import ch.qos.logback.core.util.FileSize

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Level as AppLevel
import com.jetbrains.app.logger.Logger as AppLogger

import java.nio.file.Path

import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Returns a map of the current log levels for all loggers that have a level set.
 */
fun getLogbackLevels(): Map<String, Level> {
  val context = loggerContext()
  return HashMap<String, Level>().apply {
    for (logger in context.loggerList) {
      // Loggers without an explicit level inherit one and are skipped, so only explicitly set
      // levels are returned.
      put(logger.name, logger.level ?: continue)
    }
  }
}

/**
 * Sets the Logback log level for the specified category.
 */
fun setLogbackLevel(category: String, level: Level?) {
  val context = loggerContext()
  val logger = context.getLogger(category)
  // Logback requires the root logger to have a concrete level, so clearing it falls back to INFO.
  if (category == Logger.ROOT_LOGGER_NAME) {
    logger.level = level ?: Level.INFO
  } else {
    // For any other category, null clears the level so the logger inherits from its ancestors.
    logger.level = level
  }
}

/**
 * Retrieves the logger context from the SLF4J logger factory.
 */
fun loggerContext(): LoggerContext = LoggerFactory.getILoggerFactory() as LoggerContext

fun Level.toAppLevel(): AppLevel = when (this) {
  Level.ERROR -> AppLevel.ERROR
  Level.WARN -> AppLevel.WARN
  Level.INFO -> AppLevel.INFO
  Level.DEBUG -> AppLevel.DEBUG
  Level.TRACE -> AppLevel.TRACE
  else -> AppLevel.DEBUG
}

fun AppLevel.toLogbackLevel(): Level = when (this) {
  AppLevel.ERROR -> Level.ERROR
  AppLevel.WARN -> Level.WARN
  AppLevel.INFO -> Level.INFO
  AppLevel.DEBUG -> Level.DEBUG
  AppLevel.TRACE -> Level.TRACE
}

/**
 * Configures Logback for the daemon, creating a logger with optional console output and file rolling.
 */
fun configureLogbackLogger(console: Boolean, fileName: String, roll: Boolean): AppLogger {
  // reset() drops previously attached appenders and levels, so reconfiguring does not duplicate
  // output.
  val context = loggerContext().apply { reset() }
  val rootLogger = context.getLogger(Logger.ROOT_LOGGER_NAME)
  rootLogger.level = readRootLevelFromFile()

  if (console) {
    rootLogger.addAppender(createConsoleAppender(context))
  }

  val logFilePath = logFilePath(fileName)
  rootLogger.addAppender(
    if (roll) {
      createRollingFileAppender(context, logFilePath)
    } else {
      createFileAppender(context, logFilePath)
    }
  )
  return LogbackLogger(context)
}

/**
 * Reads the root logger level from the logger configuration file.
 */
private fun readRootLevelFromFile(): Level {
  val configFile = DaemonPaths.dataDirectory.resolve(LOGGER_CONFIGURATION_FILE_NAME)
  if (!configFile.exists()) {
    return Level.INFO
  }

  return try {
    // Only a file whose whole trimmed content is exactly "ROOT=TRACE" or "ROOT=DEBUG" raises
    // verbosity. Any other content, or a read failure, gives INFO.
    when (configFile.readText().trim()) {
      "${Logger.ROOT_LOGGER_NAME}=${Level.TRACE}" -> Level.TRACE
      "${Logger.ROOT_LOGGER_NAME}=${Level.DEBUG}" -> Level.DEBUG
      else -> Level.INFO  // Default to INFO
    }
  } catch (e: Exception) {
    Level.INFO
  }
}

/**
 * Creates a log encoder with the level-aware exception layout.
 */
private fun createEncoder(context: LoggerContext): LayoutWrappingEncoder<ILoggingEvent> {
  // Logback components must be started before use. The layout is started before the encoder that
  // wraps it.
  val layout = LevelAwareExceptionLayout(context).apply {
    this.context = context
    start()
  }

  val encoder = LayoutWrappingEncoder<ILoggingEvent>().apply {
    this.context = context
    this.layout = layout
    start()
  }

  return encoder
}

/**
 * Creates a console appender for logging output to stderr.
 */
private fun createConsoleAppender(context: LoggerContext): ConsoleAppender<ILoggingEvent> {
  return ConsoleAppender<ILoggingEvent>().apply {
    this.context = context
    name = "CONSOLE"
    target = "System.err"
    this.encoder = createEncoder(context)
    start()
  }
}

/**
 * Creates a file appender for logging output to a file.
 */
private fun createFileAppender(context: LoggerContext, logFilePath: Path): FileAppender<ILoggingEvent> {
  return FileAppender<ILoggingEvent>().apply {
    this.context = context
    name = "FILE"
    file = logFilePath.absolutePathString()
    // do not overwrite the log file at appender start
    isAppend = true
    // ensure that we do not lose any logs when it gets written
    isImmediateFlush = true
    this.encoder = createEncoder(context)
    start()
  }
}

/**
 * Creates a rolling file appender for logging output to a file that rolls over after a certain size.
 */
private fun createRollingFileAppender(context: LoggerContext, logFilePath: Path): RollingFileAppender<ILoggingEvent> {
  val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
  rollingFileAppender.apply {
    this.context = context
    name = "FILE"
    file = logFilePath.absolutePathString()
    encoder = createEncoder(context)
    // The policies must be attached before start(), because the appender needs them when it
    // starts.
    configureRollingPolicy(context, rollingFileAppender, logFilePath)
    start()
  }
  return rollingFileAppender
}

/**
 * Configures a fixed window rolling policy and size-based triggering policy for a rolling file appender.
 */
fun <T> configureRollingPolicy(
  context: LoggerContext,
  appender: RollingFileAppender<T>,
  logFilePath: Path,
) {
  val rollingPolicy = FixedWindowRollingPolicy()
  rollingPolicy.context = context
  // The policy reads the active file name from its parent appender when renaming archives.
  rollingPolicy.setParent(appender)
  // For daemon-4321.log, archives are daemon-4321.1.log through daemon-4321.8.log.
  rollingPolicy.fileNamePattern = logFilePath.resolveSibling(logFilePath.nameWithoutExtension).absolutePathString() + ".%i.log"
  rollingPolicy.minIndex = 1
  // This keeps at most eight archives besides the active file, about 45 MB in total with 5 MB
  // files.
  rollingPolicy.maxIndex = 8
  rollingPolicy.start()

  val triggeringPolicy = SizeBasedTriggeringPolicy<T>()
  triggeringPolicy.context = context
  // The active file rolls over once it grows past 5 MB.
  triggeringPolicy.setMaxFileSize(FileSize.valueOf("5mb"))
  triggeringPolicy.start()

  appender.rollingPolicy = rollingPolicy
  appender.triggeringPolicy = triggeringPolicy
}
