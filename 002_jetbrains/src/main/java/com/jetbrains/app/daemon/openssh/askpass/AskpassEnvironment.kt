package com.jetbrains.app.daemon.openssh.askpass

/**
 * Contains information about how user-input request is sent from the SSH client
 * to the main process for presenting a dialog to the user.
 */
internal object AskpassEnvironment {
  /** Use [AskpassClientConnection] to communicate through this socket file */
  const val SOCKET_PATH_ENV_VAR: String = "TB_ASKPASS_SOCKET_PATH"

  /** When SSH triggers SSH_ASKPASS,
   * it first spawns a copy of [AskpassClient] that reads this environment variable
   * and uses it to identify the session
   */
  const val SESSION_ID_ENV_VAR: String = "TB_ASKPASS_SESSION_ID"

  /** Path of the askpass log file */
  const val LOG_FILE_ENV_VAR: String = "TB_ASKPASS_LOG"
}
