package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.exitProcess

/** The `--version` mode: prints this bundle's version, the only thing on stdout. */
fun versionMain(@Suppress("UNUSED_PARAMETER") args: Array<String>): Nothing {
  println(DaemonVersion.CURRENT_STRING)
  exitProcess(DaemonExitCode.SUCCESS)
}
