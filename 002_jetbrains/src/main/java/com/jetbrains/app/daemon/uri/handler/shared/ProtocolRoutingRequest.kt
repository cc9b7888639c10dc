package com.jetbrains.app.daemon.uri.handler.shared

import io.ktor.http.parseQueryString
import io.ktor.util.StringValues

internal data class ProtocolRoutingRequest(
  val rawParameters: StringValues,
  /** List of tool names that should handle a URI. */
  val tools: List<NameAndVersion>,
  /** Allowed tool version range. The same version range applies to all tools. */
  val version: Version?,
  /** List of required plugins. */
  val plugins: List<NameAndVersion>,
) {
  class NameAndVersion(val id: String, val version: Version?)
  /**
   * Version bounds are int arrays, and at least one bound must be non-null.
   */
  class Version(
    val lowerBound: IntArray?,
    val upperBound: IntArray?,
    val lowerInclusive: Boolean = true,
    val upperInclusive: Boolean = true,
  ) {
    init {
      require(lowerBound != null || upperBound != null) {
        "At least one bound should be specified"
      }
    }

    override fun toString(): String {
      return "Version(lower = ${lowerBound?.joinToString(", ")}, upper = ${upperBound?.joinToString(", ")}, lowerInclusive = $lowerInclusive, upperInclusive = $upperInclusive)"
    }

    /**
     * Arrays compare by reference by default, so the bounds are compared by their contents.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other == null || javaClass != other.javaClass) return false

      other as Version

      if (lowerInclusive != other.lowerInclusive) return false
      if (upperInclusive != other.upperInclusive) return false
      if (!lowerBound.contentEquals(other.lowerBound)) return false
      if (!upperBound.contentEquals(other.upperBound)) return false

      return true
    }

    /**
     * Hashes the array contents so the result stays consistent with equals.
     */
    override fun hashCode(): Int {
      var result = lowerInclusive.hashCode()
      result = 31 * result + (lowerBound?.contentHashCode() ?: 0)
      result = 31 * result + upperInclusive.hashCode()
      result = 31 * result + (upperBound?.contentHashCode() ?: 0)
      return result
    }
  }

  companion object {
    fun parse(rawQuery: String?): ProtocolRoutingRequest {
      val parameters = if (rawQuery != null) {
        // A null query gives no parameters, so the request ends up with empty lists and a null
        // version.
        parseQueryString(rawQuery) ?: StringValues.Empty
      }
      else {
        StringValues.Empty
      }

      // Only the first value of each repeated parameter is read.
      val tools = parameters["tool"]?.parseNameAndVersionList() ?: emptyList()
      val minToolVersion = parameters["tool_min_version"]?.parseSingleVersion()
      val maxToolVersion = parameters["tool_max_version"]?.parseSingleVersion()
      val requiredPlugins = parameters["tool_plugin"]?.parseNameAndVersionList() ?: emptyList()

      return ProtocolRoutingRequest(
        rawParameters = parameters,
        tools = tools,
        plugins = requiredPlugins,
        version = if (minToolVersion != null || maxToolVersion != null) {
          // The minimum version is inclusive and the maximum is exclusive.
          Version(lowerBound = minToolVersion, upperBound = maxToolVersion, upperInclusive = false)
        }
        else {
          null
        },
      )
    }
  }
}
