/*
 * Builds an OpenSshConnection for one target by choosing the ssh executable, wrapping the
 * connection info in a validated configuration and handing over the parts it needs. The command
 * builder, validator, runner factory and output dump are made once per service and shared by every
 * connection it creates. Each connect call gets its own listeners, key resolver, config dumper and
 * agent conflict detector.
 */
package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshDefaults
import com.jetbrains.app.daemon.openssh.SshExecutableValidator
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.impl.runner.DynamicPortAllocatorImpl
import com.jetbrains.app.daemon.openssh.impl.runner.EnvironmentSshAuthSockProvider
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactoryImpl
import com.jetbrains.app.daemon.openssh.impl.runner.SshAgentConflictDetector
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilder
import com.jetbrains.app.daemon.openssh.impl.runner.SshConfigDumper
import com.jetbrains.app.daemon.openssh.impl.runner.SshKeyResolver
import com.jetbrains.app.daemon.openssh.impl.runner.ValidatedSshConfig
import com.jetbrains.app.daemon.shared.DaemonPaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Validates the ssh executable and the configuration of a target, then hands out a connection whose
 * ssh runs ask through [askpassServiceInfo] and live in [scope].
 */
internal class SshConnectionServiceImpl(
  private val askpassServiceInfo: AskpassServiceInfo,
  private val scope: CoroutineScope,
) : SshConnectionService {
  private val commandBuilder = SshCommandBuilder()
  private val validator: SshExecutableValidator = SshExecutableValidatorImpl()
  private val runnerFactory = OpenSshRunnerFactoryImpl(commandBuilder, DynamicPortAllocatorImpl(), validator, scope)
  /**
   * The ssh output dumps go into an `ssh` folder under the log directory.
   */
  private val outputDump = SshOutputDumpImpl(DaemonPaths.logDirectory.resolve("ssh"), scope)

  override suspend fun connect(
    openSshConfig: OpenSshConfig,
    promptHandler: SshPromptHandler,
    connectionInfo: ConnectionInfo,
  ): OpenSshConnection {
    // The user's override wins over the connection's own path, and plain `ssh` is the last choice;
    // for example, with no override and sshExecutablePath `/opt/ssh`, `/opt/ssh` is used.
    val executable = openSshConfig.sshExecutableOverride.value ?: connectionInfo.sshExecutablePath ?: SshDefaults.SSH_EXECUTABLE
    val connectionId = SshConnectionId(connectionInfo)
    val listeners = listOf(ToolboxSshListenerImpl(connectionId, askpassServiceInfo))
    // The override is read only once here, and this new flow starts from the executable chosen
    // above.
    val validatedConfig = ValidatedSshConfig.create(
      executablePathFlow = MutableStateFlow(executable),
      connectionInfo = connectionInfo,
      validator = validator,
      configDumper = SshConfigDumper(commandBuilder),
      keyResolver = SshKeyResolver(),
      conflictDetector = SshAgentConflictDetector(EnvironmentSshAuthSockProvider()),
      sshListeners = listeners,
    )
    // The same listener list goes to both the validated config and the connection.
    return OpenSshConnection(connectionId, validatedConfig, runnerFactory, outputDump, openSshConfig, promptHandler, listeners, null, scope)
  }
}
