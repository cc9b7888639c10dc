/*
 * Opens a URI on Linux by running xdg-open through the shared command-line launcher, with a time
 * limit.
 */
package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.os.desktop.CommandLineUriLauncher
import com.jetbrains.app.daemon.os.desktop.SystemUriLauncher

import java.net.URI

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.withTimeoutOrNull

class LinuxUriLauncher : SystemUriLauncher {

  override suspend fun openUri(uri: URI) {
    // If the launch takes over two seconds, withTimeoutOrNull returns null, which is discarded, so
    // callers see no error.
    withTimeoutOrNull(2.seconds) {
      val xdgOpen = listOf("xdg-open")
      CommandLineUriLauncher.openUri(xdgOpen, uri) {
        // keep $BROWSER from overriding the handler xdg-open picks
        it.environment().remove("BROWSER")
      }
    }
  }
}
