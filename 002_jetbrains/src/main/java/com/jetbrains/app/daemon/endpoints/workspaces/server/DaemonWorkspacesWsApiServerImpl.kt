/*
 * Serves workspace and open-method data from a reactive entity store, pushing lists into
 * caller-supplied send channels. Every endpoint switches to the injected coroutine context first.
 * The listing endpoints build rete queries over WorkspaceEntity and OpenMethodEntity, convert the
 * entities to shared model types and send a list for each query result. The open endpoint instead
 * resolves a workspace and a method once, runs the method and sends one success or error message.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.server.ws.DaemonWorkspacesWsApiServer
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenError
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.app.workspaces.open.OpenMethodId

import fleet.kernel.rete.Query
import fleet.kernel.rete.Single
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.collect
import fleet.kernel.rete.map
import fleet.kernel.rete.query

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class DaemonWorkspacesWsApiServerImpl(
  val context: CoroutineContext
) : DaemonWorkspacesWsApiServer {

  override suspend fun workspaces(
    outgoing: SendChannel<List<Workspace>>,
  ): Unit = withContext(context) {
    queryAllWorkspaces().collect { workspaces ->
      outgoing.send(workspaces)
    }
  }

  override suspend fun openMethods(
    workspaceId: String?,
    outgoing: SendChannel<List<OpenMethod>>,
  ): Unit = withContext(context) {
    // A null workspaceId lists every open method unfiltered; a non-null one keeps only methods
    // whose canOpen accepts that workspace.
    when(workspaceId) {
      null -> queryAllOpenMethods().collect(outgoing::send)
      // Sent again when the workspaces or the open methods change; none while the workspace is unknown.
      else -> {
        val id = workspaceId(workspaceId)
        // Reading the workspace and all methods in one query means a change to either side yields
        // a new pair, and distinctUntilChanged drops pairs that map to an equal list, such as
        // after adding a method that cannot open this workspace.
        asValuesFlow(query { WorkspaceEntity.findById(id) to OpenMethodEntity.all() }).map { (workspace, methods) ->
          methods.filter { m -> workspace != null && m.canOpen(workspace) }.map { m -> convert(m) }
        }.distinctUntilChanged().collect(outgoing::send)
      }
    }
  }

  override suspend fun openMethodsByWorkspace(outgoing: SendChannel<List<WorkspaceOpenMethods>>) {
    withContext(context) {
      // Each emission has one entry per workspace, keyed by its id as a string; a workspace no
      // method can open still appears, with an empty methods list.
      asValuesFlow(query { WorkspaceEntity.all() to OpenMethodEntity.all() }).map { (workspaces, methods) ->
        workspaces.map { workspace ->
          WorkspaceOpenMethods(
            workspace = workspace.id.toString(),
            methods = methods.filter { m -> m.canOpen(workspace) }.map { m -> convert(m) }
          )
        }
      }.distinctUntilChanged().collect(outgoing::send)
    }
  }

  override suspend fun open(
    workspaceId: String,
    methodId: String?,
    outgoing: SendChannel<OpenWorkspaceMessage>,
  ): Unit = withContext(context) {
    // A null methodId stays null, which picks the default-method path in doOpen.
    val msg = doOpen(workspaceId(workspaceId), methodId?.let { openMethodId(it) })
    outgoing.send(msg)
  }

  // Without an explicit method, the first method that can open the workspace is used
  private suspend fun doOpen(
    workspaceId: WorkspaceId,
    methodId: OpenMethodId?,
  ): OpenWorkspaceMessage {
    // The workspace is checked before the method, so an unknown workspace reports
    // WorkspaceNotFoundError even when the method id is also unknown.
    val workspace = WorkspaceEntity.findById(workspaceId)
      ?: return openError(OpenError.WorkspaceNotFoundError)

    val method = when (methodId) {
      null -> OpenMethodEntity.all().find { it.canOpen(workspace) }
              ?: return openError(OpenError.DefaultMethodNotFoundError)
      else -> OpenMethodEntity.findById(methodId)
                ?: return openError(OpenError.MethodNotFoundError)

    }

    // A false result from open becomes FailedToOpenError rather than an exception.
    return if (method.open(workspace)) {
      OpenWorkspaceMessage.OpenWorkspaceSuccess
    } else {
      openError(OpenError.FailedToOpenError)
    }

  }

  private fun openError(error: OpenError): OpenWorkspaceMessage.OpenWorkspaceError =
    OpenWorkspaceMessage.OpenWorkspaceError(error)

  private fun queryAllWorkspaces(): Query<Single, List<Workspace>> =
    query { WorkspaceEntity.all() }.map { ws ->
      ws.map { e -> convert(e) }
    }

  private fun queryAllOpenMethods(): Query<Single, List<OpenMethod>> =
    query { OpenMethodEntity.all() }.map { ms ->
      ms.map { e -> convert(e) }
    }

}
