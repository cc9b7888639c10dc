package com.jetbrains.app.daemon.applications.intellij

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON key "version" fills versionPrefix; defaulted fields may be absent, the other four are
 * required.
 */
@Serializable
data class ProductInfo(
  val name: String,
  @SerialName("version") val versionPrefix: String,
  val buildNumber: String,
  val productCode: String,
  val dataDirectoryName: String? = null,
  val launch: List<LaunchMethod> = emptyList(),
  val versionSuffix: String? = null,
  val productVendor: String? = null,
  val majorVersionReleaseDate: String? = null,
)
