/*
 * Serializable wrapper for a list of OrgItem entries, internal to the module.
 */
package com.jetbrains.app.daemon.endpoints.authn.server

import kotlinx.serialization.Serializable

@Serializable
internal class OrgListResponse(
    val items: List<OrgItem>,
)
