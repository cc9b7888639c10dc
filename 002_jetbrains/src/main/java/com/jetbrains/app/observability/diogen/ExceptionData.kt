package com.jetbrains.app.observability.diogen

/**
 * An exception as an error report carries it: its class, its message (empty when it may not be
 * sent), its stack and its cause.
 */
class ExceptionData(
  val message: String,
  val type: String,
  val stacktrace: List<StackTraceElementData>,
  val cause: ExceptionData? = null,
  val messageSanitized: Boolean = false,
  val isBackendException: Boolean = false,
) {
  constructor(
    message: String,
    isBackendException: Boolean,
    exceptionClassName: String,
    stacktrace: List<StackTraceElementData>,
    cause: ExceptionData?,
  ) : this(message, exceptionClassName, stacktrace, cause, isBackendException = isBackendException)

  constructor(throwable: Throwable) : this(
    throwable.message.orEmpty(),
    throwable.javaClass.name,
    throwable.stackTrace.map(::StackTraceElementData),
    throwable.cause?.let(::ExceptionData),
  )

  class StackTraceElementData(val declaringClass: String, val methodName: String, val file: String?, val lineNumber: Int) {
    constructor(element: StackTraceElement) : this(element.className, element.methodName, element.fileName, element.lineNumber)

    override fun toString(): String = "$declaringClass.$methodName(${file ?: "Unknown Source"}${if (lineNumber >= 0) ":$lineNumber" else ""})"
  }

  /** In the form of [Throwable.stackTraceToString]: the class and message, one `at` line a frame, then the causes. */
  fun stackTraceToString(): String = buildString {
    var data: ExceptionData? = this@ExceptionData
    while (data != null) {
      if (data !== this@ExceptionData) append("Caused by: ")
      append(data.type)
      if (data.message.isNotEmpty()) append(": ").append(data.message)
      append('\n')
      data.stacktrace.forEach { append("\tat ").append(it).append('\n') }
      data = data.cause
    }
  }
}
