package com.jetbrains.app.daemon.endpoints.runtime.shared

/**
 * How a WebSocket endpoint turns text frames into incoming messages and outgoing messages into text
 * frames. The three kinds say which directions the endpoint uses.
 */
internal sealed interface Serializers<I, out O> {
    fun deserialize(text: String): I

    fun serialize(value: @UnsafeVariance O): String
}
