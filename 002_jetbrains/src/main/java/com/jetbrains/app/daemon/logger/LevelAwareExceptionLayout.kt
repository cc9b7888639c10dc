/*
 * Lays out each event with one of three pattern layouts. All three share a UTC timestamp, a padded
 * level and a shortened logger name, and differ only in how an attached exception is printed.
 */
package com.jetbrains.app.daemon.logger

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.PatternLayout
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.LayoutBase

/**
 * %.32logger limits the logger name to 32 characters.
 */
private const val PATTERN_HEAD = "%d{yyyy-MM-dd HH:mm:ss.SSS'Z', UTC} %-5level %.32logger - "

private const val PATTERN_WITHOUT_EX = "$PATTERN_HEAD%msg%n"
private const val PATTERN_WITH_SHORT_EX = "$PATTERN_HEAD%msg %ex{short}"
private const val PATTERN_WITH_STACKTRACE = "$PATTERN_HEAD%msg%n%ex"

class LevelAwareExceptionLayout(context: LoggerContext) : LayoutBase<ILoggingEvent>() {
  private val noExLayout: PatternLayout = PatternLayout().also {
    it.context = context
    it.pattern = PATTERN_WITHOUT_EX
  }

  private val shortExLayout: PatternLayout = PatternLayout().also {
    it.context = context
    it.pattern = PATTERN_WITH_SHORT_EX
  }

  private val errorLayout: PatternLayout = PatternLayout().also {
    it.context = context
    it.pattern = PATTERN_WITH_STACKTRACE
  }

  override fun doLayout(event: ILoggingEvent): String {
    // An event without a throwable gets no exception output at any level. A WARN event with an
    // exception gets the short form, and an ERROR event with one gets the full stack trace.
    val layout = when {
      event.throwableProxy == null -> noExLayout
      event.level.isGreaterOrEqual(Level.ERROR) -> errorLayout
      else -> shortExLayout
    }
    return layout.doLayout(event)
  }

  /**
   * The inner layouts are started before super.start(), so they are ready by the time this layout
   * reports itself started.
   */
  override fun start() {
    noExLayout.start()
    shortExLayout.start()
    errorLayout.start()
    super.start()
  }
}
