/*
 * Serializable organization record; its workspaces list defaults to null when absent.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import kotlinx.serialization.Serializable

@Serializable
class OrgItem(
    val id: String,
    val name: String,
    val workspaces: List<WorkspaceItem>? = null,
)
