/*
 * These are the outcomes of probing the daemon's status, and only Ok carries data: the daemon's
 * running info.
 */
package com.jetbrains.app.daemon.entry.satellite

internal sealed interface StatusCheckResult {
  data object Hanging : StatusCheckResult
  data object Error : StatusCheckResult
  data object NoResponse : StatusCheckResult
  data class Ok(val runningInfo: DaemonRunningInfo) : StatusCheckResult
}
