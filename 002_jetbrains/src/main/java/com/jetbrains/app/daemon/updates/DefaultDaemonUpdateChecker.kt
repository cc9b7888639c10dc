/*
 * Decides whether the daemon may contact its update server and, if so, sends the check request.
 * shouldCheckForUpdates blocks a check only when the configured host is the production update host
 * and either the running environment or the current daemon build is a snapshot. checkForUpdates
 * passes a client factory and a request builder to updateCheck, adding the launch counters as
 * query parameters.
 */
package com.jetbrains.app.daemon.updates

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.info.USER_AGENT_MONIKER
import com.jetbrains.app.daemon.shared.isSnapshotEnvironment
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.daemonUpdateHost
import com.jetbrains.app.updates.updateCheck

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO

class DefaultDaemonUpdateChecker : DaemonUpdateChecker {

  override suspend fun shouldCheckForUpdates(): Boolean {
    return !shouldPreventCheckForUpdates()
  }

  /**
   * Any other configured host is never blocked here, even in snapshot environments or builds.
   */
  private fun shouldPreventCheckForUpdates(): Boolean {
    // Only the production update host is guarded against snapshot environments and builds
    return when (daemonUpdateHost) {
      "https://updates-check.example" -> preventUpdatesInSnapshotEnvironments() || preventUpdatesInSnapshotBuilds()
      else -> false
    }
  }

  private fun preventUpdatesInSnapshotEnvironments(): Boolean = isSnapshotEnvironment()

  private fun preventUpdatesInSnapshotBuilds(): Boolean = DaemonVersion.CURRENT.isSnapshot()

  override suspend fun checkForUpdates(
    successfulLaunches: Int,
    previousFailedLaunches: Int,
    uptimeCheckCount: Int,
  ): UpdateCheckResponse {
    return updateCheck(
      clientProducer = { HttpClient(CIO) },
      userAgentMoniker = USER_AGENT_MONIKER,
    ) {
      // successfulLaunches is always sent, even when it is 0, while the other two counters are
      // added only when positive, so a 0 or negative value is left out of the query.
      parameters.append("successfulLaunches", successfulLaunches.toString())
      if (previousFailedLaunches > 0) {
        parameters.append("previousFailedLaunches", previousFailedLaunches.toString())
      }
      if (uptimeCheckCount > 0) {
        parameters.append("uptimeCheckCount", uptimeCheckCount.toString())
      }
    }
  }
}
