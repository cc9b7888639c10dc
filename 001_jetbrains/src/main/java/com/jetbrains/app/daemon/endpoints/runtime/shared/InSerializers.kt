package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.KSerializer

internal class InSerializers<I>(
    internal val incomingSerializer: KSerializer<I>
) : Serializers<I, Nothing> {
    override fun deserialize(text: String): I =
        json.decodeFromString(incomingSerializer, text)

    /**
     * A receive-only endpoint has no outgoing messages, so nothing can reach this.
     */
    override fun serialize(value: Nothing): String = value
}
