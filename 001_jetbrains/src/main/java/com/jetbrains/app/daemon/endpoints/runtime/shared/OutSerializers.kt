/*
 * Serializes outgoing values only; any attempt to deserialize throws IllegalStateException, with
 * the offending text in the message.
 */
package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.KSerializer

internal class OutSerializers<O>(
    internal val outgoingSerializer: KSerializer<O>
) : Serializers<Nothing, O> {
    override fun deserialize(text: String): Nothing =
        error("Unexpected deserialization: '$text'")

    override fun serialize(value: O): String =
        json.encodeToString(outgoingSerializer, value)
}
