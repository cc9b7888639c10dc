package com.jetbrains.app.daemon.tools

import java.nio.file.Path
import kotlin.time.Instant

/**
 * Summary information about a tool instance known to the daemon.
 */
data class Tool(
  val family: String,
  val displayName: String,
  val version: String,
  val productCode: String? = null,
  val displayVersion: String? = null,
  val installPath: Path? = null,
  // OS process IDs belonging to this tool instance.
  val processIds: Set<Long> = emptySet(),

  /** Time the tool last reported, if any. */
  val lastReportedAt: Instant? = null,
)
