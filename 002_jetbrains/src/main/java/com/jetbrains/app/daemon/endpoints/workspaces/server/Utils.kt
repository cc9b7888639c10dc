/*
 * Converts workspace and open-method entities into the shared model types, turning ids into
 * strings and optional fields into nullable ones, and parses string ids back into typed ids.
 */
package com.jetbrains.app.daemon.endpoints.workspaces.server

import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Icon
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.LocalRoot
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.app.workspaces.WorkspaceId
import com.jetbrains.app.workspaces.open.OpenMethodEntity
import com.jetbrains.app.workspaces.open.OpenMethodId
import kotlin.uuid.Uuid

/**
 * Uuid.parse throws IllegalArgumentException when the string is not a valid UUID, so a bad id
 * fails here.
 */
fun workspaceId(id: String) =
    WorkspaceId(Uuid.parse(id))

fun openMethodId(id: String) =
    OpenMethodId(Uuid.parse(id))

fun convert(workspace: WorkspaceEntity) =
    Workspace {
        id = workspace.id.toString()
        title = workspace.title
        location = workspace.location
        environmentId = workspace.environment.id.toString()

        // A null timestamp stays null; otherwise it becomes epoch milliseconds.
        lastModified = workspace.lastModified?.toEpochMilliseconds()

        // A missing icon stays null; a present one goes through the private Icon overload below.
        icon = workspace.icon?.let { convert(it) }
    }

fun convert(root: String) =
    LocalRoot {
        path = root
    }

fun convert(openMethod: OpenMethodEntity) =
    OpenMethod {
        id = openMethod.id.toString()
        title = openMethod.title
        icon = openMethod.icon?.let { convert(it) }
    }

/**
 * The parameter type is fully qualified because the imported name Icon refers to the shared model
 * class.
 */
private fun convert(icon: com.jetbrains.app.workspaces.Icon) =
    Icon {
        light = icon.lightUrlString
        dark = icon.darkUrlString
    }
