/*
 * Deserializes a JSON body carrying a JWT string and its lifetime from expires_in, ignoring any
 * other keys.
 */
package com.jetbrains.app.daemon.auth.authn.impl

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

@Serializable
@JsonIgnoreUnknownKeys
data class OrgUsersInfoResponse(
  @SerialName("jwt") val jwt: String,
  @SerialName("expires_in") val expiresIn: Long
)
