/*
 * Models a serializable discovery response that holds an optional install directory. Equality,
 * hashing and toString all use that one field. The mutable Builder's internal build() backs the
 * builder-block factory function.
 */
package com.jetbrains.app.daemon.endpoints.test.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response structure for application discovery. */
@Serializable
class JetBrainsAppDiscoveryResponse(
  @SerialName("installDirectory") val installDirectory: String? = null,
) {
  override fun toString(): String = buildString {
    append("JetBrainsAppDiscoveryResponse(")
    append("installDirectory=$installDirectory")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is JetBrainsAppDiscoveryResponse) return false
    if (installDirectory != other.installDirectory) return false
    return true
  }

  override fun hashCode(): Int {
    // A null directory hashes to 0, so two responses without a directory are equal and share a
    // hash code.
    return installDirectory?.hashCode() ?: 0
  }

  class Builder {
    var installDirectory: String? = null

    internal fun build(): JetBrainsAppDiscoveryResponse = JetBrainsAppDiscoveryResponse(installDirectory)
  }
}
