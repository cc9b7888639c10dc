/*
 * Declares the one suspending operation that a server implementation supplies for deploying an
 * agent.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployRequest
import com.jetbrains.app.daemon.endpoints.remDev.shared.model.AgentDeployResponse

public interface DaemonRemDevApiServer {
  public suspend fun deployAgent(request: AgentDeployRequest): AgentDeployResponse
}
