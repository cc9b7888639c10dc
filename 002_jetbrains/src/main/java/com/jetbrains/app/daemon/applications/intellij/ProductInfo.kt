/*
 * Describes an IDE's product metadata as serializable JSON and decodes it with a lenient Json
 * instance that ignores unknown keys. A test helper writes a minimal fake metadata file, and two
 * helpers parse and compare dotted build numbers numerically.
 */
package com.jetbrains.app.daemon.applications.intellij

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.nio.file.Path
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.io.path.writeText
import org.jetbrains.annotations.VisibleForTesting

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

val ProductInfoJson = Json {
  ignoreUnknownKeys = true
}

@VisibleForTesting
fun writeFakeProductInfo(path: Path, productCode: String, version: String) {
  // The version argument becomes buildNumber, while the serialized "version" field is written as
  // an empty string.
  val productInfo = ProductInfo("IDE $productCode", "", version, productCode)
  val json = ProductInfoJson.encodeToString(productInfo)
  path.writeText(json)
}

/**
 * Splits the build number on dots and keeps only the parts that parse as integers
 * (e.g. "253.31033.45" -> [253, 31033, 45]). Other parts are skipped.
 */
fun parseBuildNumber(version: String): IntArray {
  val parts = version.split('.')
  val digitsAsInt = parts.mapNotNull { it.toIntOrNull() }
  return digitsAsInt.toIntArray()
}

fun compareBuildNumbers(a: IntArray, b: IntArray): Int {
  // Only positions present in both arrays are compared, so [253, 1] against [253, 1, 5] returns 0;
  // otherwise the first nonzero difference gives the sign.
  return a.zip(b).map { it.first - it.second }.firstOrNull { it != 0 } ?: 0
}
