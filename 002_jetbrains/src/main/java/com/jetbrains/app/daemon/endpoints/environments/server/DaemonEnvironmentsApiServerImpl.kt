/*
 * Serves the daemon's environment endpoints: each call logs its route, reads entities through
 * all() and maps each one to its shared model with the convert overloads in this package, keeping
 * no state between calls.
 */
package com.jetbrains.app.daemon.endpoints.environments.server

import com.jetbrains.app.daemon.endpoints.environments.shared.model.Environment
import com.jetbrains.app.daemon.endpoints.environments.shared.model.Provider
import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.environments.ProviderEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

private val LOG = Logger.tag("DaemonEnvironmentsApiServer")

class DaemonEnvironmentsApiServerImpl : DaemonEnvironmentsApiServer {
  override suspend fun listEnvironments(): List<Environment> {
    LOG.info("GET /environments")
    // The list keeps the order all() gives, and if all() returns nothing the response is an empty
    // list.
    return EnvironmentEntity.all().map { convert(it) }
  }

  override suspend fun listProviders(): List<Provider> {
    LOG.info("GET /environments/providers")
    return ProviderEntity.all().map { convert(it) }
  }
}
