package com.jetbrains.app.daemon.updates

import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse

/**
 * Callers check shouldCheckForUpdates first and skip checkForUpdates when it is false. The default
 * always allows the check. A null result means the check failed.
 */
interface DaemonUpdateChecker {

  /**
   *  If this returns false, then the update should not take place,
   *  and the method [checkForUpdates] should not be invoked.
   */
  suspend fun shouldCheckForUpdates(): Boolean = true

  /**
   *  Checks updates to the daemon.
   *
   *  @param successfulLaunches how many successful launches the daemon has had.
   *  @param previousFailedLaunches how many times has the daemon failed to launch before launching
   *  successfully this time.
   *  @param uptimeCheckCount how many times has the daemon passed an uptime check since last request to the server.
   *
   *  @return null in case something goes wrong, UpdateCheckResponse otherwise
   */
  suspend fun checkForUpdates(
    successfulLaunches: Int,
    previousFailedLaunches: Int,
    uptimeCheckCount: Int,
  ): UpdateCheckResponse?
}
