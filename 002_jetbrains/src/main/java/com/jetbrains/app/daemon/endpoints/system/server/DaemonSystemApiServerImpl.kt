/*
 * Serves the daemon's system API. It records a discovered app install directory and process, and
 * reports the daemon's version, pid and process token. It also reads or replaces logger levels
 * through LoggerService, converting each value between the service's level type and the API's
 * type.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.applications.JetBrainsApp
import com.jetbrains.app.daemon.applications.JetBrainsAppProcess
import com.jetbrains.app.daemon.endpoints.system.shared.model.JetBrainsAppDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.LoggerLevels
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.LoggerService
import com.jetbrains.app.daemon.os.process.token.currentPid
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.logger.info
import fleet.kernel.change

class DaemonSystemApiServerImpl(
  private val loggerService: LoggerService,
) : DaemonSystemApiServer {

  override suspend fun appDiscover(request: JetBrainsAppDiscoveryRequest) {
    logger.info("/app/discover $request")
    // The app record and the process registration are written inside one change block rather than
    // in two separate ones.
    change {
      JetBrainsApp.createOrUpdate(request.installDirectory)
      JetBrainsAppProcess.register(request.pid)
    }
  }

  override suspend fun status(): StatusResponse = StatusResponse {
    version = DaemonVersion.CURRENT_STRING
    pid = currentPid
    processToken = currentProcessToken
  }

  override suspend fun getLoggerLevels(): LoggerLevels =
    LoggerLevels {
      // mapValues keeps each logger name as the key and converts only its level.
      levels = loggerService
        .getLevels()
        .mapValues { it.value.toLogLevel() }
    }

  /**
   * The result is whatever LoggerService.setLevels returns, because the expression body declares
   * no return type.
   */
  override suspend fun setLoggerLevels(request: LoggerLevels) =
    loggerService.setLevels(
      request.levels.mapValues { it.value.toLevel() }
    )
}
