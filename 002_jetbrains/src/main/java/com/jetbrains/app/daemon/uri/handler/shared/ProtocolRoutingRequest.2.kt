package com.jetbrains.app.daemon.uri.handler.shared

import org.jetbrains.annotations.VisibleForTesting

/**
 * Segments that are not whole numbers are dropped silently, so "1.x.3" gives [1, 3].
 */
private fun parseSingleVersion(version: String): IntArray =
    version.split('.').mapNotNull(String::toIntOrNull).toIntArray()

/**
 * Parses a `;`-separated list of `name` or `name:version` entries.
 */
private fun parseNameAndVersionList(list: String): List<ProtocolRoutingRequest.NameAndVersion> =
    list.split(';').map {
        // The limit of 2 splits only at the first ':'. An entry without one gets a null version.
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
    val versionBits = version.split(',')
    var lowerBound: IntArray? = null
    var upperBound: IntArray? = null
    var lowerInclusive = true
    var upperInclusive = true

    for (it in versionBits) {
        // The operator is everything before the first digit, so ">=1.2" gives ">=" and [1, 2]. A
        // space or an empty entry fails the match below, and a non-numeric segment makes toInt
        // throw.
        val comparison = it.takeWhile { !it.isDigit() }
        val parsedNumber = it.dropWhile { !it.isDigit() }
            .split('.').map(String::toInt).toIntArray()

        when (comparison) {
            "==" -> {
                // "==" sets both bounds, so it cannot be combined with any other constraint in
                // either order.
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

    // A bound that was never given stays null. Its inclusive flag keeps the default true.
    return ProtocolRoutingRequest.Version(lowerBound, upperBound, lowerInclusive, upperInclusive)
}
