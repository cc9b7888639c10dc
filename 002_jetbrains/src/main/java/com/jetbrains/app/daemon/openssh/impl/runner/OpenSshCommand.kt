/*
 * Models the two ways a runner can invoke ssh: running a remote command, or forwarding a local
 * address and port to a remote one. Both variants carry a prompt handler and a stderr-redirect
 * flag.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.SshPromptHandler
import java.net.InetAddress

sealed interface OpenSshCommand {
    val promptHandler: SshPromptHandler
    val redirectStderr: Boolean

    data class Execute(
        val command: List<String>,
        val allocatePty: Boolean = false,
        val withDynamicProxy: Boolean,
        override val redirectStderr: Boolean = false,
        override val promptHandler: SshPromptHandler,
    ) : OpenSshCommand

    data class ForwardLocalPort(
        val localAddress: InetAddress,
        val localPort: Int,
        val remoteLocalAddress: InetAddress,
        val remotePort: Int,
        override val promptHandler: SshPromptHandler,
    ) : OpenSshCommand {
        /**
         * Starts false and has a private setter, so callers cannot turn on stderr redirection for
         * a port forward.
         */
        override var redirectStderr: Boolean = false
            private set
    }
}
