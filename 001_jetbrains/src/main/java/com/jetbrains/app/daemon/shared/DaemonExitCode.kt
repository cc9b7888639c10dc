package com.jetbrains.app.daemon.shared

/**
 * Exit code of the daemon's executable in each of its modes. [SUCCESS] is 0; every other value
 * names one failure, so a caller can tell them apart from the number alone.
 */
data class DaemonExitCode(val code: Int) {
  override fun toString(): String = code.toString()

  companion object {
    val SUCCESS = DaemonExitCode(0)
    val FAILURE = DaemonExitCode(1)
    val DE_ELEVATION_FAILURE = DaemonExitCode(2)
  }

  object Main {
    val SECONDARY_INSTANCE = DaemonExitCode(10)
  }

  object Launcher {
    val LAUNCHER_FAILURE = DaemonExitCode(20)
    val INVALID_ARGS = DaemonExitCode(21)
    val INSTALLATION_FAILURE = DaemonExitCode(22)
    val TOO_OLD = DaemonExitCode(23)
    val LAUNCH_MAIN_FAILURE = DaemonExitCode(24)
    val CONNECTION_ERROR = DaemonExitCode(25)
    val MAIN_PROCESS_STARTUP_TIMED_OUT = DaemonExitCode(26)
    val CONNECTION_TIMEOUT = DaemonExitCode(27)
    val MAIN_PROCESS_HEARTBEAT_UNAVAILABLE = DaemonExitCode(28)
    val MAIN_EXITED = DaemonExitCode(29)
    val CONCURRENT_INSTALLATION = DaemonExitCode(30)
    val UNKNOWN_LOCATION = DaemonExitCode(31)
  }
}

fun exitProcess(code: DaemonExitCode): Nothing = kotlin.system.exitProcess(code.code)
