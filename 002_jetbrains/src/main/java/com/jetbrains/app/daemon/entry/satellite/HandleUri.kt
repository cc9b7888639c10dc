/*
 * Runs the `handleUri <uri>` mode end to end: it checks the arguments, makes sure a daemon
 * answers, posts the URI to it as JSON over the daemon's socket and turns the reply into the exit
 * code. Every path ends in exitProcess: SUCCESS only for a 200 reply, INVALID_ARGS for bad
 * arguments, and FAILURE for any other status or anything thrown.
 */
@file:JvmName("HandleUri")

package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.daemon.uri.handler.shared.HANDLE_URI_LAUNCH_ARG
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val HANDLE_URI_LOG = Logger.tag("handle-uri")

/**
 * The `handleUri <uri>` mode that the desktop runs for a `jetbrains:` link: makes sure the daemon
 * runs and hands it the URI.
 */
fun handleUriMain(args: Array<String>) {
  try {
    withLogger(console = false, "handle-uri") {
      HANDLE_URI_LOG.info("JetBrains Daemon URI Handler v${DaemonVersion.CURRENT_STRING}\n" + DaemonPaths.debugInfo())
      // Exactly two arguments are accepted, the launch marker and then the URI, so a missing URI
      // or any extra argument stops here.
      if (args.size != 2 || args[0] != HANDLE_URI_LAUNCH_ARG) {
        HANDLE_URI_LOG.error("Expecting '$HANDLE_URI_LAUNCH_ARG <uri>', got ${args.joinToString(" ")}")
        exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
      }
      val status = runBlocking {
        // The daemon is found or started first, and its socket path is where the request goes.
        val client = serviceClient(ensureDaemonRunning().socketPath)
        client.post("/internal/handleUri") {
          setBody(buildJsonObject { put("uri", args[1]) }.toString())
          contentType(ContentType.Application.Json)
        }.status
      }
      // Only 200 counts as success, so any other 2xx code still fails.
      if (status != HttpStatusCode.OK) {
        HANDLE_URI_LOG.error("The daemon did not handle ${args[1]}: $status")
        exitProcess(DaemonExitCode.FAILURE)
      }
      exitProcess(DaemonExitCode.SUCCESS)
    }
  } catch (t: Throwable) {
    t.printStackTrace()
    exitProcess(DaemonExitCode.FAILURE)
  }
}
