/*
 * Converts test-server status variants to and from their wire form, each tagged with a string
 * discriminator. Decoding picks a variant serializer from that tag, falling back to Unknown, while
 * encoding writes each known variant with its own tag and rejects Unknown.
 */
package com.jetbrains.app.daemon.endpoints.test.shared.ws

import com.jetbrains.app.daemon.endpoints.runtime.shared.deserialize
import com.jetbrains.app.daemon.endpoints.runtime.shared.serialize

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TestServerStatusSerializer : KSerializer<TestServerStatus> {
  /**
   * The descriptor is taken from Unknown's serializer, so every variant reports that one shape.
   */
  override val descriptor: SerialDescriptor =
    TestServerStatus.Unknown.serializer().descriptor

  override fun deserialize(decoder: Decoder): TestServerStatus {
    // Any tag other than the three known ones yields Unknown instead of failing.
    return decoder.deserialize { discriminator ->
      when (discriminator) {
        "status" -> TestServerStatus.TestServerStatusMessage.serializer()
        "connected" -> TestServerStatus.ServerConnected.serializer()
        "shutdown" -> TestServerStatus.ServerShutdown.serializer()
        else -> TestServerStatus.Unknown.serializer()
      }
    }
  }

  override fun serialize(encoder: Encoder, value: TestServerStatus) {
    // Tags must match the deserialize branches for round trips, e.g. ServerConnected written as
    // "connected" reads back through that branch; Unknown throws IllegalStateException via error.
    when (value) {
      is TestServerStatus.ServerConnected -> encoder.serialize(
        TestServerStatus.ServerConnected.serializer(),
        value,
        discriminator = "connected",
      )
      is TestServerStatus.ServerShutdown -> encoder.serialize(
        TestServerStatus.ServerShutdown.serializer(),
        value,
        discriminator = "shutdown",
      )
      is TestServerStatus.TestServerStatusMessage -> encoder.serialize(
        TestServerStatus.TestServerStatusMessage.serializer(),
        value,
        discriminator = "status",
      )
      is TestServerStatus.Unknown -> error("Cannot serialize Unknown")
    }
  }
}
