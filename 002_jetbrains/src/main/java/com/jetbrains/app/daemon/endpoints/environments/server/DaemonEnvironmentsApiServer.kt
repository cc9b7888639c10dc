/*
 * Suspending contract for listing environments and providers; installDaemonEnvironmentsApi calls
 * each method once per matching GET request.
 */
package com.jetbrains.app.daemon.endpoints.environments.server

import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider

interface DaemonEnvironmentsApiServer {
    suspend fun listEnvironments(): List<Environment>
    suspend fun listProviders(): List<Provider>
}
