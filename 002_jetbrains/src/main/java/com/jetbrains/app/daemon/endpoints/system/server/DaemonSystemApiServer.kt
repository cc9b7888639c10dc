/*
 * Declares the suspend operations a daemon system API implementation must provide. Logger levels
 * are read and written with the same LoggerLevels type, so a fetched value can be changed and sent
 * back.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.system.shared.model.JetBrainsAppDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.LoggerLevels
import com.jetbrains.app.daemon.endpoints.system.shared.model.StatusResponse

/**
 * Implement this interface to serve the daemon's system API.
 */
interface DaemonSystemApiServer {
    suspend fun appDiscover(request: JetBrainsAppDiscoveryRequest)

    suspend fun getLoggerLevels(): LoggerLevels

    suspend fun setLoggerLevels(request: LoggerLevels)

    suspend fun status(): StatusResponse
}
