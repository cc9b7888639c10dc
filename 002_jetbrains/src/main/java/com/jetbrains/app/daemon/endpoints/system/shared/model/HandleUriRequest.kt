/*
 * Body carrying one URI for the daemon to handle, as text.
 */
package com.jetbrains.app.daemon.endpoints.system.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class HandleUriRequest(val uri: String)
