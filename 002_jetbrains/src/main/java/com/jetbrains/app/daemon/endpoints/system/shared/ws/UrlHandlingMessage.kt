package com.jetbrains.app.daemon.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

/** A URL that the daemon hands to the process listening on `/system/events/handleUri/{processId}`. */
@Serializable
data class UrlHandlingMessage(val url: String)
