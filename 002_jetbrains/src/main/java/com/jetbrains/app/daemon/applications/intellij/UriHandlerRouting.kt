/*
 * Picks which known IDE installations can handle a protocol routing request and wraps each as a
 * candidate that forwards URIs to the provider. Each IDE's product info is filtered by requested
 * tool codes and build-number bounds, then matches become one candidate per running process, or a
 * single candidate without one.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.tools.ToolFamilyProvider
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingCandidate
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingRequest
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

private val logger = Logger.tag("IntellijToolRouting")

suspend fun getProtocolRoutingCandidates(
  request: ProtocolRoutingRequest,
  provider: ToolFamilyProvider<IntellijIde>,
): List<ProtocolRoutingCandidate<IntellijIde>> {
  val ides = IntellijIde.all()

  // A set keeps each IDE once, so candidate order follows hash iteration rather than the order
  // from all().
  val matchedIdes = HashSet<IntellijIde>()
  val requestVersion = request.version

  for (ide in ides) {
    val installDirectory = ide.installDirectory
    val productInfo = try {
      ide.readProductInfo() ?: continue
    }
    catch (ex: Throwable) {
      // ensureActive rethrows if the coroutine was cancelled, so cancellation is not logged as a
      // read failure.
      currentCoroutineContext().ensureActive()
      logger.warn("Failed to read product info from '$installDirectory'", ex)
      continue
    }
    // With no tools and no version, every IDE whose product info reads successfully matches.
    if (request.tools.isEmpty() && requestVersion == null) {
      matchedIdes.add(ide)
    }
    else if (toolMatches(productInfo, request) && (requestVersion == null || routingVersionMatches(productInfo, requestVersion))) {
      matchedIdes.add(ide)
    }
  }

  return matchedIdes.flatMap { ide ->
    val processes = IntellijIdeProcess.getForIde(ide)
    if (processes.isNotEmpty()) {
      processes.map { process ->
        ProtocolRoutingCandidate(ide, process.pid, ide.lastReportedAt) { uri ->
          provider.handleUri(ide, uri)
        }
      }
    }
    else {
      // An IDE with no running process is still offered, with a null pid.
      listOf(ProtocolRoutingCandidate(ide, null, ide.lastReportedAt) { uri ->
        provider.handleUri(ide, uri)
      })
    }
  }
}

private fun toolMatches(productInfo: ProductInfo, request: ProtocolRoutingRequest): Boolean {
  return request.tools.isEmpty() || request.tools.any { info ->
    val toolVersion = info.version
    // A tool entry's own version and the request-level version are checked separately, so both
    // must hold.
    productInfo.productCode == info.id && (toolVersion == null || routingVersionMatches(productInfo, toolVersion))
  }
}

private fun routingVersionMatches(productInfo: ProductInfo, version: ProtocolRoutingRequest.Version): Boolean {
  return routingVersionMatches(productInfo.buildNumber, version)
}

/**
 * Checks whether the build number lies within the bounds of the request's version filter.
 */
fun routingVersionMatches(buildNumber: String, version: ProtocolRoutingRequest.Version): Boolean {
  val intellijResolvedVersion = parseBuildNumber(buildNumber)

  // A null bound leaves that side open; a build equal to a bound passes only when that bound is
  // inclusive.
  version.lowerBound?.let { lowerBound ->
    val comparison = compareBuildNumbers(intellijResolvedVersion, lowerBound)
    if (comparison < 0 || (comparison == 0 && !version.lowerInclusive)) {
      return false
    }
  }
  version.upperBound?.let { upperBound ->
    val comparison = compareBuildNumbers(intellijResolvedVersion, upperBound)
    if (comparison > 0 || (comparison == 0 && !version.upperInclusive)) {
      return false
    }
  }
  return true
}
