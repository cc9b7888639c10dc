/*
 * Encodes a Path as a primitive string through toString and decodes it with Path.of on the default
 * file system. A string that is not a valid path there throws InvalidPathException when decoded.
 */
package com.jetbrains.libraries.ex.serialization

import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** A [Path] as its string form. */
object PathSerializer : KSerializer<Path> {
  override val descriptor = PrimitiveSerialDescriptor("java.nio.file.Path", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())

  override fun deserialize(decoder: Decoder): Path = Path.of(decoder.decodeString())
}
