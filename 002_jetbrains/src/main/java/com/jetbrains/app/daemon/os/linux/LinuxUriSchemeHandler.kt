/*
 * Builds the command that passes a URI to the jetbrains-toolbox executable and registers the Linux
 * URI handler.
 */
package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal class LinuxUriSchemeHandler : SystemUriSchemeHandler {
  /**
   * For appBundle "/opt/tb" and uri "u", this returns ["/opt/tb/jetbrains-toolbox", "u"].
   */
  override fun appUriHandlerCommand(appBundle: Path, uri: String): List<String> {
    val path = appBundle.resolve("jetbrains-toolbox")
    return listOf(path.toString(), uri)
  }

  override suspend fun registerSystemUriSchemeHandler(outerScope: CoroutineScope) {
    registerUrlHandlerToDaemonLinux()
  }
}
