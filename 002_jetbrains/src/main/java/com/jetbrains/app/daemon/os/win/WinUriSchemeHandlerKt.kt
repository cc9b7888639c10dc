package com.jetbrains.app.daemon.os.win

/**
 * Windows only
 */
internal const val ENV_JETBRAINS_DAEMON_URL_HANDLER_LAUNCHER = "JETBRAINS_DAEMON_URL_HANDLER_LAUNCHER"
