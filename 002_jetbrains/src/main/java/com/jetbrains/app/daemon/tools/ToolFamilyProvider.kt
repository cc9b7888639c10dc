package com.jetbrains.app.daemon.tools

import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingCandidate
import com.jetbrains.app.daemon.uri.handler.shared.ProtocolRoutingRequest
import com.jetbrains.rhizomedb.Entity
import java.net.URI
import java.nio.file.Path

/**
 * Provider contract for tool-family-specific candidate listing, URI handling, and open actions.
 */
interface ToolFamilyProvider<TEntity : Entity> {
  /** Key of the tool family. */
  val toolFamily: String

  /**
   * Lists selectable tool candidates for this family, optionally narrowed by [selector].
   */
  suspend fun listToolCandidates(selector: ToolSelector? = null): List<ToolCandidate<TEntity>>

  /**
   * Lists URI-routing candidates for an incoming protocol request.
   */
  suspend fun listUriRoutingCandidates(
    request: ProtocolRoutingRequest,
  ): List<ProtocolRoutingCandidate<out TEntity>>

  /**
   * Handles the URI for the selected backing [tool].
   */
  suspend fun handleUri(tool: TEntity, uri: URI)

  /**
   * Opens a filesystem path in the selected backing [tool].
   */
  suspend fun openPath(tool: TEntity, path: Path)
}
