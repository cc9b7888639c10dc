/*
 * Helpers for the IntelliJ API server, compiled into the class named by JvmName. Discovery records
 * the IDE first and then, inside a database change, records its process tied to that IDE.
 * Workspace entities are flattened into the wire model.
 */
@file:JvmName("DaemonIntellijApiServerImplKt")

package com.jetbrains.app.daemon.endpoints.intellij.server

import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.IntellijIdeProcess
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijIdeDiscoveryRequest
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijWorkspace
import com.jetbrains.app.daemon.products.intellij.workspaces.IntelliJWorkspaceEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import fleet.kernel.change

internal val LOG = Logger.tag("DaemonIntellijApiServer")

/** Registers the IDE from its install directory, then its process, which lives while the pid runs. */
internal suspend fun discoverRequest(request: IntellijIdeDiscoveryRequest) {
  // Runs outside the change block below; only the process upsert happens inside it.
  val ide = IntellijIde.createOrUpdate(request.installDirectory)
  change {
    IntellijIdeProcess.createOrUpdate(ide, request.pid, request.mode)
  }
}

internal fun IntelliJWorkspaceEntity.toIntellijWorkspace(): IntellijWorkspace {
  val workspace = this
  return IntellijWorkspace {
    id = workspace.id.toString()
    title = workspace.title
    location = workspace.location
    path = workspace.root
    environmentName = workspace.environment.name
    providerName = workspace.environment.provider.name
    productCodes = workspace.productCodes.map { it.value }
    branch = workspace.branch
    // Epoch milliseconds, or null when the entity has no modification time.
    lastModified = workspace.lastModified?.toEpochMilliseconds()
  }
}
