/*
 * Turns an optional Throwable into a parenthesized message suffix, or an empty string for null.
 */
@file:JvmName("DeployErrorKt")

package com.jetbrains.app.daemon.ijent.errors

internal fun Throwable?.toDiagnosticSuffix(): String {
  if (this == null) {
    return ""
  }

  val className = this::class.simpleName ?: this::class.qualifiedName ?: "unknown"
  val message = this.message
  // A blank message leaves only the class name, giving for example " (IOException)".
  val details = if (!message.isNullOrBlank()) "$className: $message" else className
  return " ($details)"
}
