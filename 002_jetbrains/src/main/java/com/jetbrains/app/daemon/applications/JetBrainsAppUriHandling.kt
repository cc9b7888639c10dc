/*
 * Delivers URIs to the JetBrains app as the fallback URI handler. If a running app process has a
 * registered handler, the URI goes to that handler directly. Otherwise the app's executable is
 * started with the URI through a platform-specific command.
 */
package com.jetbrains.app.daemon.applications

import com.jetbrains.app.daemon.os.desktop.SystemUriSchemeHandler
import com.jetbrains.app.daemon.uri.handler.shared.FallbackUriHandler
import com.jetbrains.app.daemon.uri.handler.shared.ProcessUriHandlerHolder
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import fleet.kernel.change
import java.net.URI

private val LOG = Logger.tag("JetBrainsAppUriHandling")

internal suspend fun registerJetBrainsAppFallbackUriHandler(systemUriSchemeHandler: SystemUriSchemeHandler) = change {
  FallbackUriHandler.register { uriString, uriDebugInfo ->
    forwardJetBrainsUriToApp(systemUriSchemeHandler, uriString, uriDebugInfo)
  }
}

private suspend fun forwardJetBrainsUriToApp(systemUriSchemeHandler: SystemUriSchemeHandler, uriString: String, uriDebugInfo: String) {
  //if app is running - forward URI to app process
  val handler = JetBrainsAppProcess.getAny()?.pid?.let { ProcessUriHandlerHolder.getOrNull(it) }
  if (handler != null) {
    LOG.debug { "Forwarding the URI to JBApp via event" }
    // A malformed uriString makes the URI constructor throw URISyntaxException here.
    handler.handler(URI(uriString))
    return
  }
  //if app is not running - forward URI to app executable
  val appDirectory = JetBrainsApp.appDirectory()
  if (appDirectory == null) {
    LOG.warn("Nowhere to forward the URI")
    return
  }
  LOG.info("Forwarding '$uriDebugInfo' to '$appDirectory'...")
  val command = systemUriSchemeHandler.appUriHandlerCommand(appDirectory, uriString)
  val process = ProcessBuilder(command).also {
    // Merging stderr into stdout and discarding both keeps the child from blocking on full pipes;
    // the started process is never awaited.
    it.redirectErrorStream(true)
    it.redirectOutput(ProcessBuilder.Redirect.DISCARD)
  }.start()
  process.outputStream.close()
}
