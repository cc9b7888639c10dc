package com.jetbrains.app.daemon.os.linux

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.uri.handler.shared.HANDLE_URI_LAUNCH_ARG
import com.jetbrains.app.daemon.uri.handler.shared.URI_SCHEME
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

private val LOG = Logger.tag("LinuxDesktopEntries")

/** The desktop entry that names the daemon as the handler of `jetbrains:` links. */
internal const val DAEMON_DESKTOP_ENTRY = "jetbrainsd.desktop"

/** The user's applications folder of the XDG layout: `$XDG_DATA_HOME/applications`, else `~/.local/share/applications`. */
private fun userApplicationsDirectory(): Path = DaemonPaths.xdgDataHome.resolve("applications")

/** The desktop entry that the app installs for itself; its `Exec=` line names the app's executable. */
fun getToolboxDesktopFilePath(): Path = userApplicationsDirectory().resolve("jetbrains-toolbox.desktop")

/**
 * Makes the installed daemon's `handleUri` mode the user's handler of `jetbrains:` links: a desktop
 * entry in the user's applications folder, set as the default for the scheme with `xdg-mime`.
 */
internal suspend fun registerUrlHandlerToDaemonLinux() = withContext(Dispatchers.IO) {
  val entry = userApplicationsDirectory().createDirectories().resolve(DAEMON_DESKTOP_ENTRY)
  entry.writeText(
    """
    [Desktop Entry]
    Type=Application
    Name=JetBrains Daemon
    Exec=${desktopEntryArgument(DaemonPaths.currentDaemonExecutable.toString())} $HANDLE_URI_LAUNCH_ARG %u
    MimeType=x-scheme-handler/$URI_SCHEME;
    NoDisplay=true
    Terminal=false
    """.trimIndent() + "\n"
  )
  val result = runProcess(listOf("xdg-mime", "default", DAEMON_DESKTOP_ENTRY, "x-scheme-handler/$URI_SCHEME"))
  if (result.exitCode != 0) {
    throw IOException("xdg-mime exited with ${result.exitCode}: ${result.error.ifBlank { result.output }}")
  }
  LOG.info("Registered $entry as the handler of $URI_SCHEME: links")
}

/** The argument as an `Exec=` line takes it: quoted only when it holds reserved characters (plain readers split on spaces). */
private fun desktopEntryArgument(argument: String): String =
  if (argument.none { it.isWhitespace() || it in "\"'\\><~|&;$*?#()`" }) argument
  else "\"" + argument.replace(Regex("[\"`$\\\\]")) { "\\" + it.value } + "\""

private suspend fun runProcess(command: List<String>): ProcessRunResult = coroutineScope {
  val process = ProcessBuilder(command).start()
  process.outputStream.close()
  // stderr is read beside stdout, so neither pipe can fill up and stall the child.
  val error = async { process.errorStream.bufferedReader().readText() }
  val output = process.inputStream.bufferedReader().readText()
  ProcessRunResult(process.waitFor(), output, error.await())
}
