@file:JvmName("SerializersKt")

package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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

private const val DISCRIMINATOR_KEY = "type"

/**
 * Reads a JSON object whose `type` member names its kind, decoding the other members with the
 * strategy that [select] gives for that kind. The form matches the one kotlinx gives sealed types.
 */
fun <T> Decoder.deserialize(select: (discriminator: String) -> DeserializationStrategy<T>): T {
    val element = (this as JsonDecoder).decodeJsonElement().jsonObject
    val discriminator = element[DISCRIMINATOR_KEY]?.jsonPrimitive?.content ?: ""
    return json.decodeFromJsonElement(select(discriminator), JsonObject(element - DISCRIMINATOR_KEY))
}

/**
 * Writes [value] as a JSON object with [discriminator] as its `type` member, the counterpart of
 * [deserialize].
 */
fun <T> Encoder.serialize(serializer: SerializationStrategy<T>, value: T, discriminator: String) {
    val members = json.encodeToJsonElement(serializer, value).jsonObject
    (this as JsonEncoder).encodeJsonElement(JsonObject(mapOf(DISCRIMINATOR_KEY to JsonPrimitive(discriminator)) + members))
}
