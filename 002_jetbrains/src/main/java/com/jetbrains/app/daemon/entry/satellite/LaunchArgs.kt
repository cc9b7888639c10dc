package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.tool.version.Version

private val LOG = Logger.tag("launch")

/** The launcher's arguments: nothing, or `--require-version <version>`. */
class LaunchArgs(val requiredVersion: Version?) {
  companion object {
    /** Null, after logging why, when the arguments are not one of those two forms. */
    fun parse(args: Array<String>): LaunchArgs? = when {
      args.isEmpty() -> LaunchArgs(null)
      args.size == 2 && args[0] == "--require-version" ->
        Version.parseOrNull(args[1])?.let { LaunchArgs(it) } ?: run {
          LOG.error("Invalid version '${args[1]}'")
          null
        }
      else -> {
        LOG.error("Unexpected arguments: ${args.joinToString(" ")}")
        null
      }
    }
  }
}
