/*
 * Describes where IJent listens: either an address with a random port, or an address with a fixed
 * port.
 */
package com.jetbrains.app.daemon.ijent

sealed interface IjentEndpoint {
  val listeningAddress: String

  data class RandomPort(override val listeningAddress: String) : IjentEndpoint
  data class FixedPort(
    override val listeningAddress: String,
    val listeningPort: Int
  ) : IjentEndpoint
}
