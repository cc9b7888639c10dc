/*
 * WebSocket message holding one string, sent as {"message": ...}.
 */
package com.jetbrains.app.daemon.endpoints.system.shared.ws

import kotlinx.serialization.Serializable

@Serializable
data class EchoMessage(val message: String)
