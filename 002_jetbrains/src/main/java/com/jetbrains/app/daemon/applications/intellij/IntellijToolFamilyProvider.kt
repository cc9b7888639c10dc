/*
 * Exposes locally known IntelliJ installations as tools of the "intellij" family. The provider is
 * registered with ToolFamilyEntity inside a change transaction. Listing candidates walks every
 * IntellijIde, reads its product info, filters it against the selector, and turns each match into
 * a Tool that carries the IDE's pids from IntellijIdeProcess. URI and open-path requests go to
 * IntelliJ-specific handlers.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.tools.ToolCandidate
import com.jetbrains.app.daemon.tools.ToolFamilyProvider
import com.jetbrains.app.daemon.tools.ToolSelector
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingCandidate
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingRequest
import java.net.URI
import java.nio.file.Path
import com.jetbrains.app.daemon.tools.Tool
import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import fleet.kernel.change
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Every operation delegates to an IntelliJ-specific function, passing this provider or
 * the IDE along.
 */
internal class IntellijToolFamilyProvider : ToolFamilyProvider<IntellijIde> {
    override val toolFamily = INTELLIJ_FAMILY

    /**
     * A null selector is forwarded as is; getIntellijToolCandidates decides what null means.
     */
    override suspend fun listToolCandidates(selector: ToolSelector?): List<ToolCandidate<IntellijIde>> =
        getIntellijToolCandidates(selector, this)

    override suspend fun listUriRoutingCandidates(request: ProtocolRoutingRequest): List<ProtocolRoutingCandidate<IntellijIde>> =
        getProtocolRoutingCandidates(request, this)

    override suspend fun handleUri(tool: IntellijIde, uri: URI) =
        invokeIntellijUriHandler(tool, uri)

    override suspend fun openPath(tool: IntellijIde, path: Path) =
        invokeIntellijOpenPathHandler(tool, path)
}

private val logger = Logger.tag("IntellijToolFamilyProvider")

const val INTELLIJ_FAMILY: String = "intellij"

internal suspend fun registerIntellijToolFamilyProvider() {
  change {
    ToolFamilyEntity.register(IntellijToolFamilyProvider())
  }
}

internal suspend fun getIntellijToolCandidates(
  selector: ToolSelector?,
  provider: ToolFamilyProvider<IntellijIde>,
): List<ToolCandidate<IntellijIde>> {
  // The family check only rejects a selector that names a different family, so a null selector or
  // a null family falls through to per-product matching.
  if (selector != null && selector.family != null && selector.family != INTELLIJ_FAMILY) {
    return emptyList()
  }
  val matches = mutableListOf<ToolCandidate<IntellijIde>>()
  for (ide in IntellijIde.all()) {
    val productInfo = try {
      ide.readProductInfo()
    }
    catch (t: Throwable) {
      // This throws if the coroutine was cancelled, so a cancellation caught by the Throwable
      // handler is not logged and skipped as a read failure.
      currentCoroutineContext().ensureActive()
      logger.warn("Failed to read product info from '${ide.installDirectory}'", t)
      continue
    } ?: continue
    if (!toolMatches(productInfo, selector)) continue

    matches += ToolCandidate(
      productInfo.toToolInfo(ide),
      ide,
      provider,
    )
  }
  return matches
}

private fun ProductInfo.toToolInfo(ide: IntellijIde): Tool {
  // LinkedHashSet keeps the pids in the order getForIde yields them and collapses duplicates.
  val pids = IntellijIdeProcess.getForIde(ide).mapTo(LinkedHashSet()) { it.pid }
  // An empty versionPrefix is passed to Tool as null.
  return Tool(
    INTELLIJ_FAMILY,
    name,
    buildNumber,
    productCode,
    versionPrefix.takeIf { it.isNotEmpty() },
    Path.of(ide.installDirectory),
    pids,
    ide.lastReportedAt,
  )
}

/**
 * The version range is half-open: a build equal to minVersion passes, and a build equal to
 * maxVersion fails.
 */
internal fun toolMatches(productInfo: ProductInfo, selector: ToolSelector?): Boolean {
  if (selector == null) return true
  if (selector.productCode != null && selector.productCode != productInfo.productCode) return false

  val productBuild = parseBuildNumber(productInfo.buildNumber)
  selector.minVersion?.let {
    val lower = parseSelectorBuildNumber(it, "minVersion")
    if (compareBuildNumbers(productBuild, lower) < 0) return false
  }
  selector.maxVersion?.let {
    val upperExclusive = parseSelectorBuildNumber(it, "maxVersion")
    if (compareBuildNumbers(productBuild, upperExclusive) >= 0) return false
  }
  return true
}

/**
 * A selector version that parses to no components throws IllegalArgumentException naming the
 * field, while the product's own build number gets no such check.
 */
private fun parseSelectorBuildNumber(version: String, selectorField: String): IntArray =
  parseBuildNumber(version).also {
    require(it.isNotEmpty()) { "$selectorField is not a valid build number: '$version'" }
  }
