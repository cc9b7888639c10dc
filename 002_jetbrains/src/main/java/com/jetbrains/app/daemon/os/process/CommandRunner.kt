/*
 * Runs an external command on the IO dispatcher, merges its stderr into stdout, collects every
 * output line into one string and returns it with the exit code. Once the process has started it
 * is always cleaned up, first with a plain destroy and then, if needed, a forced one.
 */
package com.jetbrains.app.daemon.os.process

import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object CommandRunner {
  private val CLEANUP_TIMEOUT = 2.toDuration(DurationUnit.SECONDS)

  data class CommandResult(val exitCode: Int, val output: Result<String>)

  suspend fun runCapturingOutput(
    command: List<String>,
    configure: (ProcessBuilder) -> Unit = {},
  ): CommandResult = withContext(Dispatchers.IO) {
    val out = StringBuilder()
    val processBuilder = ProcessBuilder(command).also(configure)
    // Merging stderr into stdout means one reader drains all output, so the child cannot block on
    // a full stderr pipe.
    processBuilder.redirectErrorStream(true)

    val process = try {
      processBuilder.start()
    }
    catch (e: Throwable) {
      throw IOException("Failed to run command line:\n'$command'\n${e.message}", e)
    }

    try {
      process.inputStream.bufferedReader().use { reader ->
        while (true) {
          val line = reader.readLine() ?: break
          out.appendLine(line)
        }
      }

      process.awaitExited()
      CommandResult(process.exitValue(), Result.success(out.toString()))
    }
    finally {
      destroyAndAwait(process)
    }
  }

  private suspend fun Process.awaitExited() = onExit().await()

  private suspend fun Process.awaitForcedExit() = awaitExited()

  private suspend fun destroyAndAwait(process: Process) {
    process.destroy()
    // awaitExited yields the Process, so a non-null result means it exited within two seconds.
    if (withTimeoutOrNull(CLEANUP_TIMEOUT) { process.awaitExited() } != null || !process.isAlive) {
      return
    }

    process.destroyForcibly()
    if (withTimeoutOrNull(CLEANUP_TIMEOUT) { process.awaitForcedExit() } == null) {
      // Raised only if even the forced kill is not seen within the timeout.
      throw IOException("Failed to terminate process ${process.pid()} in $CLEANUP_TIMEOUT")
    }
  }
}
