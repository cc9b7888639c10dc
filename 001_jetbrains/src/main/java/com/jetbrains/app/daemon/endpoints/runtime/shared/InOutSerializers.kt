/*
 * Handles both directions: incoming text decodes through one serializer and outgoing values encode
 * through the other, both using the shared json settings.
 */
package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.KSerializer

internal class InOutSerializers<I, O>(
    private val incomingSerializer: KSerializer<I>,
    internal val outgoingSerializer: KSerializer<O>
) : Serializers<I, O> {
    override fun deserialize(text: String): I =
        json.decodeFromString(incomingSerializer, text)

    override fun serialize(value: O): String =
        json.encodeToString(outgoingSerializer, value)
}
