/*
 * Builds an OpenSshRunner from a validated config, OpenSSH settings and listeners passed on each
 * call.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.OpenSshConfig

interface OpenSshRunnerFactory {
    fun create(
        validatedConfig: ValidatedSshConfig,
        openSshConfig: OpenSshConfig,
        sshListeners: List<SshListener>
    ): OpenSshRunner
}
