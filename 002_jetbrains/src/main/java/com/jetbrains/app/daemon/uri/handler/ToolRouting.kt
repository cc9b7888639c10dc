package com.jetbrains.app.daemon.uri.handler

import com.jetbrains.app.daemon.tools.ToolFamilyEntity
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import com.jetbrains.app.daemon.uri.handler.shared.ProcessUriHandlerHolder
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingCandidate
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingRequest
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import java.net.URI

private val LOG = Logger.tag("toolRouting")

/**
 * Selects the best tool to use for handling the given [uri], returns null if no tool is available.
 *
 * The main ideas behind are:
 * * If there's an already running process that can handle the request, use it.
 * * Otherwise, use the tool with the last used time closest to now.
 */
suspend fun selectToolToUse(uri: URI): ProtocolRoutingCandidate<*>? {
  val request = ProtocolRoutingRequest.parse(uri.rawQuery)
  LOG.debug { "Routing a request for ${uri.debugInfo()} ($request)" }
  val allCandidates = mutableListOf<ProtocolRoutingCandidate<*>>()
  val family = request.rawParameters["tool_family"]
  val providers = if (family == null) {
    ToolFamilyEntity.allProviders()
  } else {
    val singleProvider = ToolFamilyEntity.getForFamily(family)
    if (singleProvider == null) {
      LOG.debug { "Unknown family $family requested in URL, can't route" }
      // An unknown family ends routing rather than falling back to all providers.
      return null
    }
    listOf(singleProvider)
  }

  for (provider in providers) {
    allCandidates.addAll(provider.listUriRoutingCandidates(request))
  }
  if (allCandidates.isEmpty()) {
    LOG.debug { "No candidates with strict matching, relaxing tool restrictions" }
    // Let's try relaxing the tool restrictions.
    val relaxedRequest = request.copy(tools = emptyList())
    for (provider in providers) {
      allCandidates.addAll(provider.listUriRoutingCandidates(relaxedRequest))
    }
  }
  if (allCandidates.isEmpty()) {
    LOG.debug { "No candidates found for ${uri.debugInfo()} with relaxed restrictions, failing" }
    return null
  }

  LOG.debug { "Found ${allCandidates.size} candidates for ${uri.debugInfo()}: ${allCandidates.joinToString { it.toString() }}" }

  val candidatesWithProcesses = allCandidates.filter { it.processId != null }
  if (candidatesWithProcesses.isNotEmpty()) {
    LOG.debug { "Have running processes that match, will use the first one" }
    // Let's pick the one with process ID that is in our records,
    // or if none is in our records, take the first one.
    for (candidate in candidatesWithProcesses) {
      // processId is non-null here because of the filter above.
      val holder = ProcessUriHandlerHolder.getOrNull(candidate.processId!!)
      if (holder != null) {
        // The candidate is rebuilt with the handler from the holder record, keeping its entity,
        // process ID and last-used time.
        return ProtocolRoutingCandidate(candidate.entity, candidate.processId, candidate.lastUsedAt, holder.handler)
      }
    }
    // When no running candidate has a record in ProcessUriHandlerHolder, the first one is returned
    // unchanged, keeping its own handler.
    return candidatesWithProcesses[0]
  }

  // We'll pick the tool with last usage time closest to now.
  return allCandidates.maxBy { it.lastUsedAt }
}

/**
 * Selects the best tool to use for handling the given [uri] and returns true if the tool was found.
 * The chosen candidate's [ProtocolRoutingCandidate.handle] is invoked with the [uri].
 *
 * @see selectToolToUse
 */
suspend fun routeUriToTool(uri: URI): Boolean {
  val best = selectToolToUse(uri) ?: return false
  best.handle(uri)
  return true
}
