package com.jetbrains.app.daemon.openssh.impl

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshCommand
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshProcess
import com.jetbrains.app.daemon.openssh.impl.runner.OpenSshRunnerFactory
import com.jetbrains.app.daemon.openssh.impl.runner.SshListener
import com.jetbrains.app.daemon.openssh.impl.runner.ValidatedSshConfig
import com.jetbrains.app.ssh.SshConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/***
 * Implementation of an SSH connection.
 * @param validatedConfig The validated configuration of this connection.
 * @param openSshFactory The factory creating the OpenSSH runner of this connection.
 * @param sshOutputDump The configured SSH output dump.
 * @param openSshConfig The additional user-configured OpenSSH options.
 * @param promptHandler The configured prompt handler.
 * @param scope The coroutine scope used to monitor the processes of this connection.
 */
class OpenSshConnection(
  val sshConnectionId: SshConnectionId,
  private val validatedConfig: ValidatedSshConfig,
  private val openSshFactory: OpenSshRunnerFactory,
  private val sshOutputDump: SshOutputDumpImpl?,
  private val openSshConfig: OpenSshConfig,
  private val promptHandler: SshPromptHandler,
  private val sshListeners: List<SshListener>,
  internal val eventHandler: ToolboxSshEventHandler?,
  private val scope: CoroutineScope,
) : SshConnection {

  /**
   * Built on first use. The default lazy is synchronized, so each connection instance creates its
   * runner only once. A copy from withPromptHandler gets its own runner.
   */
  private val runner
      by lazy {
        openSshFactory
          .create(validatedConfig, openSshConfig, sshListeners)
      }

  /**
   * Returns a new connection that shares everything except the prompt handler. This one is left
   * unchanged.
   */
  fun withPromptHandler(promptHandler: SshPromptHandler): OpenSshConnection {
    return OpenSshConnection(sshConnectionId, validatedConfig, openSshFactory, sshOutputDump, openSshConfig, promptHandler, sshListeners, eventHandler, scope)
  }

  /**
   * Runs the given OpenSshCommand and logs its output to the configured output dump.
   */
  private suspend fun executeWithLogAndAuthentication(command: OpenSshCommand): OpenSshProcess {
    // Creating the runner and starting the process may block, so both run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
      val process = runner.createProcess(command)
      sshOutputDump?.dumpOutput(sshConnectionId, process)
      // Monitors the process output in the connection's scope.
      scope.launch {
        // Runs in the connection's scope, not the caller's, so monitoring outlives this call. The
        // process is returned without waiting for it.
        monitorOutput(process, this@OpenSshConnection)
      }

      process
    }
  }

  override suspend fun executeCommand(
    command: Array<String>,
    redirectStderrToStdout: Boolean,
    allocateDynamicProxy: Boolean,
    allocatePty: Boolean,
  ): OpenSshProcess {
    // The connection's current prompt handler goes along with the command.
    val openSshCommand = OpenSshCommand.Execute(
      command = command.toList(),
      allocatePty = allocatePty,
      withDynamicProxy = allocateDynamicProxy,
      redirectStderr = redirectStderrToStdout,
      promptHandler = promptHandler,
    )

    return executeWithLogAndAuthentication(openSshCommand)
  }

}
