/*
 * Deserializable self-check reply whose JSON keys ijent_version, architecture and pid map to
 * version, cpuArch and pid.
 */
package com.jetbrains.app.daemon.ijent.deploy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class IjentSelfCheckResult(
  @SerialName("ijent_version") val version: String,
  @SerialName("architecture") val cpuArch: String,
  @SerialName("pid") val pid: Int,
)
