package com.jetbrains.app.daemon.endpoints.runtime.shared

import io.ktor.websocket.CloseReason

/**
 * The peer closed the WebSocket other than normally, or went away without a close frame (null).
 */
class IncomingChannelClosed(val reason: CloseReason?) : Exception("WebSocket closed: ${reason ?: "no close frame"}")
