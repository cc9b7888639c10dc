/*
 * Starts one background IO job per ssh process that prunes old logs and then streams that
 * process's events into a file named after the connection and session. dumpOutput returns at once,
 * while the job keeps the file open until the events flow completes and the exit code arrives. An
 * IOException is logged, not thrown.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.bufferedWriter
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val nonAlphanumericRegex = """\W"""
private val filesCountLimit = 60

private val LOG = Logger.tag("SshOutputDumpImpl")

/**
 * Writes what each ssh run reports (its command line, its events and its exit code) to a file of
 * its own in [directory], keeping the newest [filesCountLimit] files.
 */
class SshOutputDumpImpl(private val directory: Path, private val scope: CoroutineScope) {
  fun dumpOutput(sshConnectionId: SshConnectionId, process: OpenSshProcess) {
    // \W matches every non-word character, so an id printed as "user@host:22" becomes
    // "user_host_22".
    val name = sshConnectionId.toString().replace(Regex(nonAlphanumericRegex), "_")
    val file = directory.resolve("$name-${process.sessionId}.log")
    scope.launch(Dispatchers.IO) {
      try {
        directory.createDirectories()
        // Keeps only the 59 newest .log files, leaving room for the one about to be created so at
        // most 60 remain; with 59 or fewer nothing is deleted.
        directory.listDirectoryEntries("*.log").sortedByDescending { it.getLastModifiedTime() }
          .drop(filesCountLimit - 1).forEach { it.deleteIfExists() }
        file.bufferedWriter().use { out ->
          out.appendLine("$process")
          // Writes one line per event until the flow completes, then waits for the process to
          // finish.
          process.events.collect { out.appendLine("$it") }
          out.appendLine("Exit code: ${process.awaitFinished()}")
        }
      }
      catch (e: IOException) {
        LOG.warn("Cannot write $file", e)
      }
    }
  }
}
