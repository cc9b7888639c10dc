/*
 * Private enum of three result kinds, usable only within this file.
 */
package com.jetbrains.app.daemon.uri.handler

private enum class ResultKind {
  Success,
  Terminal,
  Retriable,
}
