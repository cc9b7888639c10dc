/*
 * Combines collaborators fixed at construction with config passed on each call to produce an
 * askpass-based runner.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import kotlinx.coroutines.CoroutineScope

class OpenSshRunnerFactoryImpl(
    private val commandBuilder: SshCommandBuilder,
    private val portAllocator: DynamicPortAllocator,
    private val validator: SshExecutableValidator,
    private val appScope: CoroutineScope
) : OpenSshRunnerFactory {
    override fun create(
        validatedConfig: ValidatedSshConfig,
        openSshConfig: OpenSshConfig,
        sshListeners: List<SshListener>
    ): OpenSshRunner {
        // Each call returns a new runner. The command builder, port allocator, validator and app
        // scope are shared by every runner this factory makes, while both configs and the
        // listeners belong to that runner alone.
        return OpenSshAskpassRunner(validatedConfig, validator, openSshConfig, commandBuilder, portAllocator, sshListeners, appScope)
    }
}
