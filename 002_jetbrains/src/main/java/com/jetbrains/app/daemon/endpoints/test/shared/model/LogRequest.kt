/*
 * Models a serializable request to log a message under a named logger at a given level. Because
 * the level is marked @Contextual, its serializer is looked up in the format's serializers module,
 * so it must be registered there. Equality and hashing compare all three fields. The Builder's
 * lateinit fields feed the builder-block factory.
 */
package com.jetbrains.app.daemon.endpoints.test.shared.model

import com.jetbrains.app.daemon.endpoints.system.shared.model.LogLevel
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parameters for sending a log message to the application. */
@Serializable
class LogRequest(
  @SerialName("loggerName") val loggerName: String,
  @SerialName("level") @Contextual val level: LogLevel,
  @SerialName("message") val message: String,
) {
  override fun toString(): String = buildString {
    append("LogRequest(")
    append("loggerName=$loggerName, ")
    append("level=$level, ")
    append("message=$message")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is LogRequest) return false
    if (loggerName != other.loggerName) return false
    if (level != other.level) return false
    if (message != other.message) return false
    return true
  }

  override fun hashCode(): Int {
    var result = loggerName.hashCode()
    result = 31 * result + level.hashCode()
    result = 31 * result + message.hashCode()
    return result
  }

  class Builder {
    lateinit var loggerName: String
    lateinit var level: LogLevel
    lateinit var message: String

    /**
     * Reading an unset lateinit field throws UninitializedPropertyAccessException, so the block
     * must assign loggerName, level and message before build runs.
     */
    internal fun build(): LogRequest {
      return LogRequest(loggerName, level, message)
    }
  }
}
