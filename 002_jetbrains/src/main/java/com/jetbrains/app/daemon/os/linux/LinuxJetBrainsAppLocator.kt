/*
 * Finds the directory of the Toolbox launcher on Linux by reading its desktop entry file. It
 * returns null when the file is missing, has no Exec line, or its command cannot be parsed as a
 * path.
 */
package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.applications.SystemJetBrainsAppLocator
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn

import java.nio.file.InvalidPathException
import java.nio.file.Path

import kotlin.io.path.exists
import kotlin.io.path.readLines

private val LOG = Logger.tag("LinuxJetBrainsAppLocator")

class LinuxJetBrainsAppLocator : SystemJetBrainsAppLocator {
  override fun findJetBrainsApp(): Path? {
    val toolboxEntryPath: Path = getToolboxDesktopFilePath()
    if (!toolboxEntryPath.exists()) {
      LOG.debug("No toolbox desktop entry found at $toolboxEntryPath")
      return null
    }

    val lines = toolboxEntryPath.readLines()
    for (line in lines) {
      // Only the first Exec line is used; the loop returns on it whether parsing succeeds or
      // fails.
      if (!line.startsWith("Exec=")) continue
      val exec = line.substringAfter("Exec=")
      // For "Exec=/opt/tb/jetbrains-toolbox %u" this gives "/opt/tb/jetbrains-toolbox", and parent
      // yields "/opt/tb"; without " %u" the whole command is kept.
      val execPath = exec.substringBefore(" %u")
      try {
        // A bare file name has no parent, so null is returned then too.
        return Path.of(execPath).parent
      }
      catch (e: InvalidPathException) {
        LOG.warn("Cannot parse Exec line in $toolboxEntryPath: '$execPath'", e)
        return null
      }
    }

    LOG.warn("Toolbox desktop entry found at $toolboxEntryPath, but no Exec line found.")
    return null
  }
}
