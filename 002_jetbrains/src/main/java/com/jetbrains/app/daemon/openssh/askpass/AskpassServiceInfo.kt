package com.jetbrains.app.daemon.openssh.askpass

/**
 * Data received from the [AskpassServiceStarter].
 *
 * Used to pass environment variables to the `ssh` process and add an optional SSH_ASKPASS to the ssh configuration.
 *
 * [askpassExecutablePath] is null if the [AskpassHandler] is able to process the SSH input requests without using SSH_ASKPASS.
 */
internal data class AskpassServiceInfo(val askpassExecutablePath: String?, val environment: Map<String, String>)
