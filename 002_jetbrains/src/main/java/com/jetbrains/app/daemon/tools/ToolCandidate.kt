package com.jetbrains.app.daemon.tools

import com.jetbrains.rhizomedb.Entity
import java.nio.file.Path

/**
 * A selectable concrete [Tool] instance backed by a provider-specific [entity].
 *
 * Actions on the candidate are delegated to its owning [provider].
 */
class ToolCandidate<TEntity : Entity>(
  val toolInfo: Tool,
  internal val entity: TEntity,
  private val provider: ToolFamilyProvider<TEntity>,
) {
  /**
   * Opens the path in this exact instance by passing its backing entity to the owning provider.
   */
  suspend fun openPath(path: Path) {
    provider.openPath(entity, path)
  }
}
