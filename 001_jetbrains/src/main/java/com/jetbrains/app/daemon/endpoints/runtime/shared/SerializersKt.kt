@file:JvmName("SerializersKt")

package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Skipping unknown keys lets extra fields arrive without failing decoding.
 */
internal val json = Json { ignoreUnknownKeys = true }

/**
 * Only the incoming serializer is replaced; an existing outgoing serializer is kept.
 */
internal fun <I, O> Serializers<*, O>.withIncoming(serializer: KSerializer<I>): Serializers<I, O> = when (this) {
    is OutSerializers<O> -> InOutSerializers(serializer, outgoingSerializer)
    is InSerializers<*> -> InSerializers(serializer)
    is InOutSerializers<*, O> -> InOutSerializers(serializer, outgoingSerializer)
}
