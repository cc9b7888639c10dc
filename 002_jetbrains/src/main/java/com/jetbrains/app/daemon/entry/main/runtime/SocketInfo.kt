/*
 * Stores the daemon socket path as plain text in socket_info under the data directory and reads it
 * back, with failures logged and turned into null or a no-op.
 */
package com.jetbrains.app.daemon.entry.main.runtime

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.createParentDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger tag "socket-file"

val socketInfoPath: Path
  get() = DaemonPaths.dataDirectory.resolve("socket_info")

fun writeDaemonSocketInfoSafe() {
  try {
    socketInfoPath.writeSocketInfo(DaemonSocket.socketPath)
  } catch (t: Throwable) {
    LOG.warn("Failed to write socket file ${socketInfoPath.absolutePathString()}", t)
  }
}

private fun Path.writeSocketInfo(socketPath: String) {
  // writeText does not create missing directories, so they are created first.
  createParentDirectories()
  writeText(socketPath)
}

fun readDaemonSocketInfoSafe(): String? {
  return socketInfoPath.readSocketInfoSafe()
}

@VisibleForTesting
internal fun Path.readSocketInfoSafe(): String? {
  return try {
    // Surrounding whitespace is trimmed, so a blank file yields null, just like a missing one.
    readText().trim().takeIf(String::isNotEmpty)
  } catch (e: NoSuchFileException) {
    // A missing file returns null without logging, unlike other read errors.
    null
  } catch (t: Throwable) {
    LOG.warn("Failed to read socket file ${absolutePathString()}", t)
    null
  }
}
