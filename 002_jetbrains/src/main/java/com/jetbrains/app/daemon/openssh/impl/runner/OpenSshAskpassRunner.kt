/*
 * Starts OpenSSH client processes for remote execution or local port forwarding. createProcess
 * reads and validates the configured executable, reserves a loopback port for dynamic forwarding
 * when asked, builds the argument array and lets listeners fill a per-session environment keyed by
 * a random id. It then wraps a ProcessBuilder in an OpenSshProcess. A coroutine on the shared
 * scope waits for that process, then releases the port and calls afterSsh on each listener,
 * whether the wait ends normally or by throwing.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ForwardedPort
import com.jetbrains.app.daemon.openssh.askpass.AskpassEnvironment
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshDefaults
import com.jetbrains.app.daemon.openssh.SshDynamicPortForwardingException
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableMissingException
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.logger.info
import java.net.InetAddress
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

internal class OpenSshAskpassRunner(
    private val validatedConfig: ValidatedSshConfig,
    private val executableValidator: SshExecutableValidator,
    private val openSshConfig: OpenSshConfig,
    private val commandBuilder: SshCommandBuilder,
    private val portAllocator: DynamicPortAllocator,
    private val sshListeners: List<SshListener>,
    private val scope: CoroutineScope,
) : OpenSshRunner {
    override suspend fun createProcess(command: OpenSshCommand): OpenSshProcess {
        return withContext(Dispatchers.IO) {
            // Reads the current value of the path flow. Null means no executable is configured,
            // and both this check and a failed validation abort before any port is reserved.
            val sshExecutable =
                validatedConfig.executablePathFlow.value
                    ?: throw SshExecutableMissingException()

            when (executableValidator.validate(sshExecutable)) {
                is SshExecutableValidator.Result.Failure -> {
                    throw SshExecutableException(sshExecutable)
                }

                is SshExecutableValidator.Result.Success -> {}
            }

            // The port is reserved before the command is built because its number goes into the
            // arguments. It is null for forwarding commands and for Execute without
            // withDynamicProxy.
            val dynamicPort = allocateDynamicPortIfNeeded(command)
            val cmd = buildCommand(command, sshExecutable, dynamicPort?.port)
            LOG.info("Executing command ${cmd.joinToString(" ")}")

            val context =
                object : SshContext {
                    // This id is both the session id variable in the environment and the sessionId
                    // given to OpenSshProcess, which ties the two together.
                    override val id: String = Uuid.random().toString()
                    override val environment =
                        mutableMapOf(
                            AskpassEnvironment.SESSION_ID_ENV_VAR to id,
                        )
                }

            // Listeners run before buildEnvironment, so entries they add to context.environment
            // are merged into the process environment.
            sshListeners.forEach { it.beforeSsh(context) }

            val environment = commandBuilder.buildEnvironment(validatedConfig.connectionInfo, context.environment)

            // When redirectStderr is true, stderr is merged into the stdout stream.
            val builder = ProcessBuilder().command(*cmd).redirectErrorStream(command.redirectStderr)
            builder.environment().putAll(environment)

            val process =
                createProcessImpl(command, context.id, cmd, builder, dynamicPort?.port)
            // Cleanup runs in the shared scope, not in the caller's coroutine, so createProcess
            // returns the process without waiting for it to finish.
            scope.launch(Dispatchers.IO) {
                try {
                    process.awaitFinished()
                } catch (e: Throwable) {
                    // The failure path repeats the cleanup and then rethrows, so the port and
                    // listeners are handled and the error still reaches the scope.
                    dynamicPort?.release()

                    sshListeners.forEach { it.afterSsh(context) }
                    throw e
                }
                dynamicPort?.release()
                sshListeners.forEach { it.afterSsh(context) }
            }

            process
        }
    }

    private suspend fun allocateDynamicPortIfNeeded(command: OpenSshCommand): DynamicPortAllocator.Port? =
        if (command is OpenSshCommand.Execute && command.withDynamicProxy) {
            // A non-null override from the config wins over the default range.
            val dynamicForwardingPortRange =
                openSshConfig.dynamicForwardingPortRangeOverride.value ?: SshDefaults.defaultDynamicForwardingPortRange
            try {
                portAllocator.getNextAvailable(InetAddress.getLoopbackAddress(), dynamicForwardingPortRange)
            } catch (e: IllegalStateException) {
                throw SshDynamicPortForwardingException(
                    "Failed to acquire port for dynamic port forwarding",
                    dynamicForwardingPortRange,
                )
            }
        } else {
            null
        }

    private fun buildCommand(
        command: OpenSshCommand,
        sshExecutable: String,
        dynamicForwardingPort: Int?,
    ): Array<String> {
        // The same identity keys are passed for both command kinds.
        val identityKeys = validatedConfig.resolvedKeys.keysForCommandLine

        return when (command) {
            is OpenSshCommand.Execute -> {
                commandBuilder.buildExecCommand(
                    sshExecutable,
                    validatedConfig.connectionInfo,
                    command.command,
                    identityKeys,
                    dynamicForwardingPort,
                    command.allocatePty,
                )
            }

            is OpenSshCommand.ForwardLocalPort -> {
                commandBuilder.buildPortForwardingCommand(
                    sshExecutable,
                    validatedConfig.connectionInfo,
                    identityKeys,
                    command.localAddress,
                    command.localPort,
                    command.remoteLocalAddress,
                    command.remotePort,
                )
            }
        }
    }

    private fun createProcessImpl(
        command: OpenSshCommand,
        sessionId: String,
        cmd: Array<String>,
        builder: ProcessBuilder,
        dynamicPort: Int?,
    ): OpenSshProcess {
        // Only ForwardLocalPort yields a single ForwardedPort entry. Execute gets an empty list,
        // because its dynamic forwarding is described by dynamicForwardingPort instead.
        val localForwardingPairs: List<ForwardedPort> =
            when (command) {
                is OpenSshCommand.ForwardLocalPort -> {
                    listOf(ForwardedPort(command.localAddress, command.localPort, command.remoteLocalAddress, command.remotePort))
                }

                else -> {
                    emptyList()
                }
            }

        return OpenSshProcess(
            sessionId = sessionId,
            cmd = cmd,
            promptHandler = command.promptHandler,
            dynamicForwardingPort = dynamicPort,
            localForwardedPorts = localForwardingPairs,
            processBuilder = builder,
            sshAgentConflict = validatedConfig.sshAgentConflict,
            scope = scope,
        )
    }
}

/**
 * Logger shared by this file, tagged "ssh-askpass".
 */
private val LOG = Logger.tag("ssh-askpass")
