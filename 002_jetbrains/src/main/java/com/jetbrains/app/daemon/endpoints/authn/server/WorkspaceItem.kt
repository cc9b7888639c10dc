/*
 * Serializable id-and-name pair that OrgItem carries in its optional workspaces list.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import kotlinx.serialization.Serializable

@Serializable
class WorkspaceItem(
    val id: String,
    val name: String,
)
