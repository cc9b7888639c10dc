/*
 * Serializable deploy result whose remote port is stored under the serial name remote_port.
 */
package com.jetbrains.app.daemon.ijent.deploy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IjentDeployResult(
  @SerialName("remote_port") val remotePort: Int,
)
