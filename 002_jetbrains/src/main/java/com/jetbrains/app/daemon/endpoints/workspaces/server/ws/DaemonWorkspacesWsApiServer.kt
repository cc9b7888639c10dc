/*
 * Declares the server side of the workspace WebSocket API: each suspend method is handed a send
 * channel and pushes its results into it instead of returning them.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server.ws

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods

import kotlinx.coroutines.channels.SendChannel

interface DaemonWorkspacesWsApiServer {
    suspend fun workspaces(
        outgoing: SendChannel<List<Workspace>>,
    )

    /**
     * workspaceId defaults to null, and because outgoing follows it without a default, a caller
     * leaving workspaceId out must pass outgoing by name.
     */
    suspend fun openMethods(
        workspaceId: String? = null,
        outgoing: SendChannel<List<OpenMethod>>,
    )

    suspend fun openMethodsByWorkspace(
        outgoing: SendChannel<List<WorkspaceOpenMethods>>,
    )

    suspend fun open(
        workspaceId: String,
        methodId: String? = null,
        outgoing: SendChannel<OpenWorkspaceMessage>,
    )
}
