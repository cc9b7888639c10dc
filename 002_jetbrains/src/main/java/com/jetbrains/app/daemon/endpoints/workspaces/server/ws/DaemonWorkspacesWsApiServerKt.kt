/*
 * Binds a DaemonWorkspacesWsApiServer to four outgoing-only WebSocket routes on a Ktor Route. For
 * each path, serverWebSocketOut gets a serializer for the value type the matching API method
 * sends. It also gets a handler that reads any parameters from the call and hands the outgoing
 * channel to that method. Three routes serialize lists, while the open route serializes single
 * OpenWorkspaceMessage values.
 */
@file:JvmName("DaemonWorkspacesWsApiServerKt")

package com.jetbrains.app.daemon.endpoints.workspaces.server.ws

import com.jetbrains.app.daemon.endpoints.runtime.server.optionalParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.requiredParameter
import com.jetbrains.app.daemon.endpoints.runtime.server.serverWebSocketOut
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods

import io.ktor.server.routing.Route

import kotlinx.serialization.builtins.ListSerializer

fun Route.installDaemonWorkspacesWsApi(api: DaemonWorkspacesWsApiServer) {
    serverWebSocketOut(
        path = "/workspaces",
        serializers = OutSerializers(ListSerializer(Workspace.serializer())),
    ) { call, outgoing ->
        api.workspaces(
            outgoing = outgoing,
        )
    }

    // workspaceId comes from optionalParameter, and its result fills the nullable argument of
    // openMethods.
    serverWebSocketOut(
        path = "/workspaces/open-methods",
        serializers = OutSerializers(ListSerializer(OpenMethod.serializer())),
    ) { call, outgoing ->
        api.openMethods(
            workspaceId = call.optionalParameter("workspaceId"),
            outgoing = outgoing,
        )
    }

    serverWebSocketOut(
        path = "/workspaces/open-methods-by-workspace",
        serializers = OutSerializers(ListSerializer(WorkspaceOpenMethods.serializer())),
    ) { call, outgoing ->
        api.openMethodsByWorkspace(
            outgoing = outgoing,
        )
    }

    // workspaceId is a path segment read with requiredParameter, which supplies the non-null
    // String that open needs. methodId is read as optional.
    serverWebSocketOut(
        path = "/workspaces/{workspaceId}/open",
        serializers = OutSerializers(OpenWorkspaceMessage.serializer()),
    ) { call, outgoing ->
        api.open(
            workspaceId = call.requiredParameter("workspaceId"),
            methodId = call.optionalParameter("methodId"),
            outgoing = outgoing,
        )
    }
}
