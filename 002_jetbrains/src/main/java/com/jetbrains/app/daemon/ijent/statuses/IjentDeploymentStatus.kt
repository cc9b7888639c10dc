/*
 * Models the stages of an IJent deployment as a closed set of status values, from not started
 * through local discovery or download, self-check, success, failure and stop. isTerminal is true
 * for the failure and the two stop states. The companion parses a status line of the form
 * name:::argument into one of two statuses.
 */
package com.jetbrains.app.daemon.ijent.statuses

import com.jetbrains.app.daemon.ijent.errors.DeployError

sealed interface IjentDeploymentStatus {

  fun isTerminal(): Boolean =
    this is FailedToDeployIjent ||
    this is IjentStopped ||
    this is ReconnectStopped

  data object NotStarted : IjentDeploymentStatus

  data class FoundLocalInstallation(val installationPath: String) : IjentDeploymentStatus

  data class DownloadingNewIjent(val snapshotUrl: String) : IjentDeploymentStatus

  data class DownloadingLocalSnapshot(val snapshotPath: String, val progress: Float) : IjentDeploymentStatus

  data class SelfCheckCompleted(val version: String, val archString: String, val pid: Int) : IjentDeploymentStatus

  /**
   * Signals that IJent has been deployed.
   *
   * [remotePort] is the remote IJent port.
   * [localProxyPort] is the local proxy port.
   * */
  data class SuccessfullyDeployedIjent(val remotePort: Int, val localProxyPort: Int) : IjentDeploymentStatus

  data class FailedToDeployIjent(val error: DeployError) : IjentDeploymentStatus

  /**
   * Sent when the IJent process has stopped.
   * */
  data class IjentStopped(val exitCode: Int) : IjentDeploymentStatus

  /**
   * Sent upon intentional IJent reconnect stop.
   * */
  data class ReconnectStopped(val reason: Reason) : IjentDeploymentStatus {
    enum class Reason(val wireValue: String) {
      CLIENT_STOP("client_stop")
    }
  }

  companion object {
    fun createFromStatusLine(line: String): IjentDeploymentStatus {
      // The limit of 2 keeps any later ":::" inside the argument, so "using-local-ijent:::/a:::b"
      // gives the name "using-local-ijent" and the argument "/a:::b".
      val parts = line.split(":::", limit = 2)
      val statusName = parts.first()
      // A line without the separator gets an empty argument.
      val arg = if (1 < parts.size) parts[1] else ""
      // Only two names are recognized, and any other name, including an empty line, throws
      // IllegalArgumentException.
      return when (statusName) {
        "download-remote-ijent" -> DownloadingNewIjent(arg)
        "using-local-ijent" -> FoundLocalInstallation(arg)
        else -> throw IllegalArgumentException("Unknown status name: ${statusName}")
      }
    }
  }
}
