/*
 * Opens URIs on macOS by passing them to the /usr/bin/open command.
 */
package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.os.desktop.CommandLineUriLauncher
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher

import java.net.URI

class MacUriLauncher : SystemUriLauncher {
  override suspend fun openUri(uri: URI) {
    CommandLineUriLauncher.openUri(listOf("/usr/bin/open"), uri)
  }
}
