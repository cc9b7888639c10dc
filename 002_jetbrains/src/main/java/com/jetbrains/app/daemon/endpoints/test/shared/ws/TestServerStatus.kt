/*
 * Sealed set of serializable status messages, each variant tagged by its SerialName, with Unknown
 * holding a raw JsonObject.
 */
package com.jetbrains.app.daemon.endpoints.test.shared.ws

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Decoding and encoding of the interface go through TestServerStatusSerializer, not the default
 * sealed-class polymorphic handling.
 */
@Serializable(with = TestServerStatusSerializer::class)
sealed interface TestServerStatus {
  @Serializable
  @SerialName("connected")
  data class ServerConnected(val version: String, val pid: Long) : TestServerStatus

  @Serializable
  @SerialName("status")
  data class TestServerStatusMessage(val status: String) : TestServerStatus

  /**
   * The reason is nullable, so a shutdown may carry no reason.
   */
  @Serializable
  @SerialName("shutdown")
  data class ServerShutdown(val reason: String?) : TestServerStatus

  @Serializable
  @SerialName("unknown")
  data class Unknown(val data: JsonObject) : TestServerStatus
}
