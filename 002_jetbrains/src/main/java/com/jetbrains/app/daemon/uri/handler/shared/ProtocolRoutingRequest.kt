/*
 * Parses a URI query string into a routing request: the tools that should take a URI, one shared
 * tool version range, and required plugins. parse reads the tool, tool_min_version,
 * tool_max_version and tool_plugin parameters. Tool and plugin lists go through
 * parseNameAndVersionList, which passes each version suffix to parseRoutingVersion. The min and
 * max values become one Version that includes the lower bound and excludes the upper bound.
 * Versions are int arrays of dot-separated parts.
 */
package com.jetbrains.app.daemon.uri.handler.shared

import io.ktor.http.parseQueryString
import io.ktor.util.StringValues
import org.jetbrains.annotations.VisibleForTesting

data class ProtocolRoutingRequest(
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
   * A null bound means that side is open; the init block rejects a range where both bounds are
   * null.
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
     * IntArray equality is by identity, so bounds are compared with contentEquals, which also
     * treats two null bounds as equal.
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
     * Uses contentHashCode to stay consistent with the content-based equals; a null bound
     * contributes 0.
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
      // A null query gives empty parameters, so every field falls back to an empty list or null.
      val parameters = if (rawQuery != null) {
        parseQueryString(rawQuery)
      }
      else {
        StringValues.Empty
      }

      // StringValues.get returns only the first value when a key repeats.
      val tools = parameters["tool"]?.parseNameAndVersionList() ?: emptyList()
      val minToolVersion = parameters["tool_min_version"]?.parseSingleVersion()
      val maxToolVersion = parameters["tool_max_version"]?.parseSingleVersion()
      val requiredPlugins = parameters["tool_plugin"]?.parseNameAndVersionList() ?: emptyList()

      return ProtocolRoutingRequest(
        rawParameters = parameters,
        tools = tools,
        plugins = requiredPlugins,
        version = if (minToolVersion != null || maxToolVersion != null) {
          // Example: tool_min_version=2023.1&tool_max_version=2024 gives lower [2023, 1] inclusive
          // and upper [2024] exclusive.
          Version(lowerBound = minToolVersion, upperBound = maxToolVersion, upperInclusive = false)
        }
        else {
          null
        },
      )
    }
  }
}

/**
 * Parts that are not integers are dropped, so "2023.x.2" becomes [2023, 2] and an empty string
 * becomes an empty array.
 */
private fun String.parseSingleVersion(): IntArray =
    split('.').mapNotNull(String::toIntOrNull).toIntArray()

/**
 * Parses a `;`-separated list of `name` or `name:version` entries.
 */
private fun String.parseNameAndVersionList(): List<ProtocolRoutingRequest.NameAndVersion> =
    split(';').map {
        // With limit 2 only the first colon splits, so any later colons stay in the version text.
        val versionSplit = it.split(':', limit = 2)
        if (versionSplit.size == 1) {
            ProtocolRoutingRequest.NameAndVersion(
                versionSplit[0],
                null
            )
        } else {
            ProtocolRoutingRequest.NameAndVersion(
                versionSplit[0],
                parseRoutingVersion(versionSplit[1])
            )
        }
    }

/**
 * Parses a `,`-separated list of version constraints, each prefixed by one of
 * `==`, `>`, `>=`, `<` or `<=`, into a [ProtocolRoutingRequest.Version].
 */
@VisibleForTesting
internal fun parseRoutingVersion(version: String): ProtocolRoutingRequest.Version {
    // Each comma-separated constraint fills at most one side of the range; setting the same side
    // twice throws through check.
    val versionBits = version.split(',')
    var lowerBound: IntArray? = null
    var upperBound: IntArray? = null
    var lowerInclusive = true
    var upperInclusive = true

    for (constraint in versionBits) {
        // The leading non-digit characters are taken as the operator, e.g. ">=2023.1" gives ">="
        // and [2023, 1].
        val comparison = constraint.takeWhile { !it.isDigit() }
        // toInt throws NumberFormatException on any part that is not a plain integer, e.g.
        // "1.2-beta".
        val parsedNumber = constraint.dropWhile { !it.isDigit() }
            .split('.').map(String::toInt).toIntArray()

        when (comparison) {
            "==" -> {
                // "==" must be the only constraint: it fails if a bound is already set, and any
                // later bound also fails because both sides are set.
                check(lowerBound == null && upperBound == null) {
                    "Duplicate bounds in version '$version'"
                }
                lowerBound = parsedNumber
                upperBound = parsedNumber
                lowerInclusive = true
                upperInclusive = true
            }
            
            ">", ">=" -> {
                check(lowerBound == null) {
                    "Duplicate lower bound in version '$version'"
                }
                lowerBound = parsedNumber
                // Example: ">2023" gives lower bound [2023] that excludes 2023 itself.
                lowerInclusive = comparison == ">="
            }
            "<", "<=" -> {
                check(upperBound == null) {
                    "Duplicate upper bound in version '$version'"
                }
                upperBound = parsedNumber
                upperInclusive = comparison == "<="
            }
            else -> error("Bad comparison symbol '$comparison' in version specified '$version'")
        }
    }

    // Every branch either sets a bound or throws, so Version's at-least-one-bound check always
    // passes here. For example, an empty string has no operator and fails with error().
    return ProtocolRoutingRequest.Version(lowerBound, upperBound, lowerInclusive, upperInclusive)
}
