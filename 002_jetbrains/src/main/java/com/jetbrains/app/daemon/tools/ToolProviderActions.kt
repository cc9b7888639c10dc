package com.jetbrains.app.daemon.tools

import io.ktor.server.plugins.NotFoundException
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Path
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Opens [requestedUrl] in a selected local tool candidate.
 *
 * Canonicalizes the given [requestedUrl] with [canonicalizeLocalPath], then
 * **selects** a tool via [selectTool], and finally
 * **delegates** the action to the selected tool.
 *
 * @param requestedUrl absolute `file` URL identifying the path to open.
 * @param selector constraints for selecting a tool.
 * @throws NotFoundException if no compatible tool can be selected.
 * @throws IllegalArgumentException if [requestedUrl] is malformed, not a local `file` URL, or a corresponding path does not exist, see [canonicalizeLocalPath].
 * @throws Exception any underlying provider/transport exception.
 * Note that the list of thrown exceptions isn't exhaustive, individual providers might throw their own exceptions.
 */
suspend fun openUrl(requestedUrl: String, selector: ToolSelector?) {
  // The path is resolved before any tool lookup, so a bad or missing path fails with
  // IllegalArgumentException even when no tool would match.
  val requestedPath = canonicalizeLocalPath(requestedUrl)
  val selectedCandidate = selectTool(selector)
                          ?: throw NotFoundException("No matching local tool found for $requestedUrl given $selector")

  selectedCandidate.openPath(requestedPath)
}

/**
 * Selects a tool candidate from [getToolFamilyCandidates], preferring running ones
 * and, among those, the one that reported most recently.
 */
@VisibleForTesting
internal suspend fun selectTool(selector: ToolSelector?): ToolCandidate<*>? {
  val candidates = getToolFamilyCandidates(selector)
  // Any running candidate excludes every idle one; when none is running, all candidates stay
  // eligible.
  val hasRunningAlternatives = candidates.any { it.toolInfo.processIds.isNotEmpty() }
  // A candidate without lastReportedAt counts as oldest, so it wins only when no eligible one has
  // a timestamp; an empty list yields null.
  return candidates
    .filter { !hasRunningAlternatives || it.toolInfo.processIds.isNotEmpty() }
    .maxByOrNull { it.toolInfo.lastReportedAt ?: Instant.DISTANT_PAST }
}

/**
 * Lists local tools matching [selector].
 *
 * Traverses the list [getToolFamilyCandidates] and transforms them to list of [Tool] objects.
 *
 * @param selector optional selector to filter tools.
 */
suspend fun listTools(selector: ToolSelector? = null): List<Tool> = getToolFamilyCandidates(selector).map { it.toolInfo }

/**
 * Lists all local tool family candidates' objects matching [selector].
 *
 * Traverses the list of [ToolFamilyEntity]s and
 * accumulates [ToolCandidate]s from them.
 *
 * @param selector optional selector to filter tools.
 * @see [listTools].
 */
internal suspend fun getToolFamilyCandidates(selector: ToolSelector? = null): List<ToolCandidate<*>> {
  return when {
    // A named family consults only that provider; an unknown family gives an empty list rather
    // than an error. The full selector is still passed on.
    selector?.family != null -> {
      val familyProvider = ToolFamilyEntity.getForFamily(selector.family)
      listOfNotNull(familyProvider)
    }

    else -> ToolFamilyEntity.allProviders()
  }.flatMap { it.listToolCandidates(selector) }
}


/**
 * Resolves [requestedUrl] to a single, existing local path and asserts that it is a `file` URL.
 *
 * Runs on [Dispatchers.IO]; any failure is reported as an [IllegalArgumentException].
 */
private suspend fun canonicalizeLocalPath(requestedUrl: String): Path = withContext(Dispatchers.IO) {
  val uri = try {
    URI(requestedUrl)
  } catch (e: URISyntaxException) {
    throw IllegalArgumentException("URL is malformed: '$requestedUrl'", e)
  }

  // A relative URL has a null scheme, which also fails this check.
  if (!uri.scheme.equals("file", ignoreCase = true)) {
    throw IllegalArgumentException("URL must use the 'file' scheme: '$requestedUrl'")
  }

  return@withContext try {
    // toRealPath requires the file to exist and resolves symbolic links.
    Path.of(uri).toRealPath()
  } catch (e: IllegalArgumentException) {
    throw IllegalArgumentException("URL is not a valid local path: '$requestedUrl'", e)
  } catch (e: IOException) {
    throw IllegalArgumentException("Path does not exist: '$requestedUrl'", e)
  }
}
