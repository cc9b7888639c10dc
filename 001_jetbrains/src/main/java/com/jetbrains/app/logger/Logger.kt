package com.jetbrains.app.logger

import java.util.concurrent.atomic.AtomicReference

enum class Level { ERROR, WARN, INFO, DEBUG, TRACE }

/** One log record; the tags name where it comes from, the last one being its category. */
class LogMessage(val tags: List<String>, val level: Level, val message: String, val cause: Throwable?)

/** An error that the program logs itself; a sanitized one carries a message that may be reported. */
open class LoggedError(message: String, val sanitized: Boolean = false) : Throwable(message)

/**
 * Where log records go. The companion is the global logger: it hands each record to the delegate
 * that [setGlobalDelegate] installed, and drops records while there is none.
 */
interface Logger {
  fun log(message: LogMessage)

  companion object : Logger {
    private val delegate = AtomicReference<Logger?>(null)

    override fun log(message: LogMessage) {
      delegate.get()?.log(message)
    }

    /** Installs [logger] as the global delegate until the returned handle is closed. */
    fun setGlobalDelegate(logger: Logger): AutoCloseable {
      val previous = delegate.getAndSet(logger)
      return AutoCloseable { delegate.compareAndSet(logger, previous) }
    }
  }
}

/** A logger whose records carry [name] after the tags of this logger, so the last tag is the most specific. */
infix fun Logger.tag(name: String): Logger = object : Logger {
  override fun log(message: LogMessage) {
    this@tag.log(LogMessage(listOf(name) + message.tags, message.level, message.message, message.cause))
  }
}

fun Logger.log(level: Level, message: String, cause: Throwable?) = log(LogMessage(emptyList(), level, message, cause))

fun Logger.error(message: String, t: Throwable? = null) = log(Level.ERROR, message, t)
fun Logger.warn(message: String, t: Throwable? = null) = log(Level.WARN, message, t)
fun Logger.info(message: String, t: Throwable? = null) = log(Level.INFO, message, t)
fun Logger.debug(message: String, t: Throwable? = null) = log(Level.DEBUG, message, t)
fun Logger.trace(message: String, t: Throwable? = null) = log(Level.TRACE, message, t)

fun Logger.error(t: Throwable) = error(t.message ?: t.toString(), t)

/** The function form of [Logger.warn], as `warn(LOG, message)`. */
@JvmName("warnTo")
fun warn(logger: Logger, message: String, t: Throwable? = null) = logger.warn(message, t)

/** The function forms of [Logger.info] and [Logger.debug], as `info(LOG, message)` and `debug(LOG) { message }`. */
@JvmName("infoTo")
fun info(logger: Logger, message: String, t: Throwable? = null) = logger.info(message, t)

@JvmName("debugTo")
inline fun debug(logger: Logger, message: () -> String) = logger.debug(message())

inline fun Logger.debug(message: () -> String) = debug(message())
inline fun Logger.trace(message: () -> String) = trace(message())
