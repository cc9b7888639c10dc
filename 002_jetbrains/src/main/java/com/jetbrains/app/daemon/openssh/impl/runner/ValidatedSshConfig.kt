/*
 * Builds a ValidatedSshConfig by checking the current ssh executable, having it dump the effective
 * config for the connection, and deriving resolved keys and any agent conflict from that dump. The
 * dump runs only after validation succeeds; a failing executable ends construction with
 * SshExecutableException.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableMissingException
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.ssh.SshError
import kotlinx.coroutines.flow.StateFlow

data class ValidatedSshConfig(
    val executablePathFlow: StateFlow<String>,
    val connectionInfo: ConnectionInfo,
    val resolvedKeys: ResolvedKeys,
    val sshAgentConflict: SshError.SshAgentConflict?,
) {
    companion object {
        suspend fun create(
            executablePathFlow: StateFlow<String>,
            connectionInfo: ConnectionInfo,
            validator: SshExecutableValidator,
            configDumper: SshConfigDumper,
            keyResolver: SshKeyResolver,
            conflictDetector: SshAgentConflictDetector,
            sshListeners: List<SshListener>,
        ): ValidatedSshConfig {
            val currentExecutable = executablePathFlow.value ?: throw SshExecutableMissingException()
            // Any Failure result throws here, so no config dump or key resolution runs with an
            // unvalidated path.
            if (validator.validate(currentExecutable) is SshExecutableValidator.Result.Failure) {
                throw SshExecutableException(currentExecutable)
            }

            // The same raw dump feeds both the parser and the conflict detector, so both see one
            // consistent config.
            val rawConfig = configDumper.dumpConfig(currentExecutable, connectionInfo)
            val config = SshConfigParser(rawConfig)

            val keyPaths = config.getIdentityFiles()
            val agentSocketPath = config.getIdentityAgent()
            val sshAgentConflict = conflictDetector.detectConflict(rawConfig, connectionInfo)
            val useKeysFromSshAgent = connectionInfo.shouldUseSystemSshAgent

            // Identity files and the agent socket from the parsed dump drive resolution, along
            // with the connection's agent preference and listeners.
            val resolvedKeys = keyResolver.resolveKeys(
                keyPaths = keyPaths,
                connectionInfo = connectionInfo,
                useKeysFromSshAgent = useKeysFromSshAgent,
                agentSocketPath = agentSocketPath,
                listeners = sshListeners,
            )

            // The flow itself is stored, not the path validated above, so later readers get
            // whatever value it holds then.
            return ValidatedSshConfig(
                executablePathFlow = executablePathFlow,
                connectionInfo = connectionInfo,
                resolvedKeys = resolvedKeys,
                sshAgentConflict = sshAgentConflict,
            )
        }
    }
}
