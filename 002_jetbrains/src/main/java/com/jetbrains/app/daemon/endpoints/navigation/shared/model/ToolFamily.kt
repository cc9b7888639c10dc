/*
 * Serializes tool families as their plain string value instead of as an enum, and decodes by
 * matching that string against each entry's value. Any name without a match decodes to
 * unknown_default_open_api rather than failing.
 */
package com.jetbrains.app.daemon.endpoints.navigation.shared.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = ToolFamily.Serializer::class)
enum class ToolFamily(val value: String) {
    @SerialName("intellij")
    intellij("intellij"),
    @SerialName("unknown_default_open_api")
    unknown_default_open_api("unknown_default_open_api"),
    ;

    object Serializer : KSerializer<ToolFamily> {
        private val baseSerializer = String.serializer()

        override val descriptor: SerialDescriptor = baseSerializer.descriptor

        // Unrecognized values fall back to unknown_default_open_api.
        override fun deserialize(decoder: Decoder): ToolFamily {
            val decoded = decoder.decodeSerializableValue(baseSerializer)
            // Matching is exact and case-sensitive, so "IntelliJ" yields unknown_default_open_api.
            return entries.find { it.value == decoded } ?: unknown_default_open_api
        }

        override fun serialize(encoder: Encoder, value: ToolFamily) {
            // Writing value means an unrecognized name read earlier is sent back as
            // unknown_default_open_api, not as the original string.
            encoder.encodeSerializableValue(baseSerializer, value.value)
        }
    }
}
