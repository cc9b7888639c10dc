/*
 * Builds askpass service info naming a native askpass executable beside the running daemon, plus
 * an environment map that hands the daemon's socket path to that helper.
 */
package com.jetbrains.app.daemon.openssh.askpass.daemonImpl

import com.jetbrains.app.daemon.openssh.askpass.AskpassEnvironment
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.os.Os
import java.nio.file.Path

internal fun daemonBasedAskpassServiceInfo(): AskpassServiceInfo {
  return AskpassServiceInfo(
    nativeAskpassExecutablePath().toString(),
    mapOf(AskpassEnvironment.SOCKET_PATH_ENV_VAR to DaemonSocket.socketPath)
  )
}

private fun nativeAskpassExecutablePath(): Path {
  val daemonExecutable = DaemonPaths.currentDaemonExecutable
  val executableDirectory = daemonExecutable.parent
  // The helper sits in the daemon executable's directory; only the file name differs by platform,
  // taking the .exe suffix on Windows.
  return executableDirectory.resolve(if (Os.isWindows) "askpass.exe" else "askpass")
}
