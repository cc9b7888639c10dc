/*
 * Runs as a short-lived SSH askpass helper process that talks to the local daemon. It checks the
 * arguments and the install location, then starts the daemon if needed. It posts the session id
 * and prompt as JSON to the daemon's internal endpoint over its socket and writes the returned
 * text to stdout. Every path ends in exitProcess with a distinct code.
 */
@file:JvmName("SshAskpass")

package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Handles SSH_ASKPASS requests by forwarding the prompt to the running daemon
 * and printing its answer to stdout.
 */
const val SSH_ASKPASS_LAUNCH_ARG: String = "sshAskpass"

private val LOG = Logger.tag("ssh-askpass")

/**
 * There are two catch layers. The inner one reports failures through the file logger. The outer
 * one prints to stderr if withLogger itself throws.
 */
fun sshAskpassMain(args: Array<String>) {
  try {
    withLogger(console = false, "ssh-askpass") {
      try {
        innerMain(args)
      }
      catch (t: Throwable) {
        LOG.error(t)
        exitProcess(DaemonExitCode.FAILURE)
      }
    }
  }
  catch (t: Throwable) {
    t.printStackTrace()
    exitProcess(DaemonExitCode.FAILURE)
  }
}

private fun innerMain(args: Array<String>) {
  LOG.info("JetBrains Daemon SSH Askpass Handler v${DaemonVersion.CURRENT_STRING}\n" + DaemonPaths.debugInfo())

  // The expected layout is the launch marker, then the session id, then the prompt words, which
  // are joined with spaces. For example, ["sshAskpass", "s1", "Password", "for", "x"] gives the
  // prompt "Password for x".
  if (args.size < 3) {
    LOG.error("Expecting 3 arguments, got ${args.size}")
    exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
  }

  if (args[0] != SSH_ASKPASS_LAUNCH_ARG) {
    LOG.error("The first argument must be '$SSH_ASKPASS_LAUNCH_ARG'")
    exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
  }

  if (!isCurrentlyInstalled()) {
    System.err.println("The daemon must be run from ${DaemonPaths.currentDaemonExecutable}")
    exitProcess(DaemonExitCode.Launcher.UNKNOWN_LOCATION)
  }

  val sessionId = args[1]
  val prompt = args.drop(2).joinToString(" ")

  // runBlocking bridges the suspending HTTP calls into this synchronous entry point. A non-OK
  // status exits the process from inside the block.
  val answer = runBlocking {
    val runningInfo = ensureDaemonRunning()
    val client = serviceClient(runningInfo.socketPath)

    val response = client.post("/internal/sshAskpass") {
      setBody(buildJsonObject {
        put("sessionId", sessionId)
        put("prompt", prompt)
      }.toString())
      contentType(ContentType.Application.Json)
    }

    if (response.status != HttpStatusCode.OK) {
      LOG.error("Call to askpass service failed: ${response.status}")
      exitProcess(DaemonExitCode.FAILURE)
    }

    response.body<String>()
  }

  // Since the logger runs with console=false, stdout carries only this answer, which SSH reads as
  // the response.
  println(answer)

  exitProcess(DaemonExitCode.SUCCESS)
}
