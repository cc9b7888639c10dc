/*
 * Declares the suspend handlers behind the daemon's internal HTTP routes; installDaemonInternalApi
 * decodes each JSON body and calls the matching method.
 */
package com.jetbrains.app.daemon.endpoints.system.server

import com.jetbrains.app.daemon.endpoints.system.shared.model.HandleUriRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.ShutdownRequest
import com.jetbrains.app.daemon.endpoints.system.shared.model.SshAskpassRequest

/**
 * Implement this interface to serve the daemon's internal API.
 */
interface DaemonInternalApiServer {
    suspend fun handleUri(request: HandleUriRequest)

    suspend fun shutdown(request: ShutdownRequest)

    /**
     * The returned string becomes the plain-text response body.
     */
    suspend fun sshAskpass(request: SshAskpassRequest): String
}
