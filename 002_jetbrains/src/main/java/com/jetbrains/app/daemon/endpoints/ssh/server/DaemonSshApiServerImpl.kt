/*
 * Turns daemon SSH API requests into calls on the connection registry, the prompt handler registry
 * and the process tracker, and wraps each result or failure in an API response object. The handle
 * returned by connect is the key that executeCommand later uses to look up both the registered
 * connection context and the prompt handler. executeCommand opens a connection with that context,
 * starts the command and hands the process to the tracker. The tracker's socket paths and a short
 * random id go back to the client. The terminate, close-input and keep-alive calls then reach that
 * process through the tracker by connection handle plus that id.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.GenericSshError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse
import com.jetbrains.app.daemon.openssh.SshException
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.logger.warn

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag

/**
 * Server-side implementation of [DaemonSshApiServer].
 */
internal class DaemonSshApiServerImpl(
  private val sshConnectionService: SshConnectionService,
  private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
  private val sshProcessTracker: SshProcessTracker,
  private val coroutineScope: CoroutineScope,
  private val sshConnectionRegistry: SshConnectionRegistry,
) : DaemonSshApiServer {

  /**
   * Registers an SSH connection and associates a prompt handler with it.
   */
  override suspend fun connect(request: ConnectRequest): ConnectResponse {
    return try {
      // The prompt handler is created only after registration succeeds, so a failed registration
      // leaves no handler behind for the handle.
      val result = sshConnectionRegistry.register(request.connectionInfo.toDomain())
      promptHandlerRegistry.create(result.connectionHandle, coroutineScope)

      ConnectSuccess {
        connectionHandle = result.connectionHandle
      }
    }
    catch (e: SshException) {
      // SSH-specific failures keep their own API error shape via toApi; every other exception is
      // flattened into a GenericSshError.
      ConnectError {
        error = e.toApi()
      }
    }
    catch (e: Exception) {
      ConnectError {
        error = GenericSshError {
          // A null exception message becomes an empty string, because the API error field is not
          // nullable here.
          message = e.message ?: ""
        }
      }
    }
  }

  /**
   * Executes an SSH command and tracks the resulting process.
   *
   * Connects using the connection info registered for [ExecuteCommandRequest.connectionHandle]
   * and registers the process with [SshProcessTracker].
   */
  override suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse {
    // This lookup runs before the try, so any exception it throws reaches the caller directly
    // rather than becoming an ExecuteCommandError.
    val connectionContext = sshConnectionRegistry.get(request.connectionHandle)
    // Short random id identifying the process to the client
    val teamCityProcessTag = UUID.randomUUID().toString().take(8)
    return try {
      val promptHandler = promptHandlerRegistry.get(request.connectionHandle)
      // A fresh ApiOpenSshConfigImpl is built on every call, and the prompt handler found by the
      // same connection handle goes along with it.
      val config = ApiOpenSshConfigImpl()
      val sshConnection = sshConnectionService.connect(config, promptHandler, connectionContext.connectionInfo)
      // Each nullable flag in the request counts as false when absent; for example, allocatePty =
      // null requests no pseudo-terminal.
      val process = sshConnection.executeCommand(
        command = request.command.toTypedArray(),
        redirectStderrToStdout = request.redirectStderrToStdout ?: false,
        allocateDynamicProxy = request.allocateDynamicProxy ?: false,
        allocatePty = request.allocatePty ?: false
      )
      val ownedProcessContext = try {
        sshProcessTracker.track(request.connectionHandle, teamCityProcessTag, process)
      }
      catch (e: Exception) {
        // A command that cannot be tracked could be neither reached nor stopped, so it is ended.
        process.close(forcefully = true)
        // Rethrowing lets the outer catches below turn the tracking failure into an
        // ExecuteCommandError after the process has been closed.
        throw e
      }
      ExecuteCommandSuccess {
        // The id is the first eight characters of a random UUID string, for example "3f2a9c1b"
        // from "3f2a9c1b-…", and the tracker knows the process under this same tag.
        processId = teamCityProcessTag
        stdinStdoutSocketPath = ownedProcessContext.sockets.stdinStdoutSocketPath
        stderrSocketPath = ownedProcessContext.sockets.stderrSocketPath
        dynamicProxyPort = process.dynamicForwardingPort
      }
    }
    catch (e: SshException) {
      ExecuteCommandError {
        error = e.toApi()
      }
    }
    catch (e: Exception) {
      ExecuteCommandError {
        error = GenericSshError {
          message = e.message ?: ""
        }
      }
    }
  }

  /**
   * Terminates a tracked SSH process.
   */
  override suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse {
    return try {
      // Any exception is logged and reported as success = false, so the caller sees a plain
      // boolean rather than an error object.
      val success = sshProcessTracker.terminateProcess(request.connectionHandle, request.processId)
      TerminateCommandResponse {
        this.success = success
      }
    }
    catch (e: Exception) {
      LOG.warn("Failed to terminate process ${request.processId}", e)
      TerminateCommandResponse {
        success = false
      }
    }
  }

  override suspend fun closeInput(request: CloseInputRequest): CloseInputResponse {
    return try {
      // Follows the same pattern as terminateCommand: the tracker's boolean is passed through, and
      // any exception is logged and becomes false.
      val success = sshProcessTracker.closeInput(request.connectionHandle, request.processId)
      CloseInputResponse {
        this.success = success
      }
    }
    catch (e: Exception) {
      LOG.warn("Failed to close input for process ${request.processId}", e)
      CloseInputResponse { success = false }
    }
  }

  /**
   * This call has no catch, so an exception from the tracker reaches the caller instead of being
   * turned into success = false.
   */
  override suspend fun setCommandKeepAlive(request: SetCommandKeepAliveRequest): SetCommandKeepAliveResponse =
    SetCommandKeepAliveResponse {
      success = sshProcessTracker.setCommandKeepAlive(request.connectionHandle, request.processId, request.keepAlive)
    }
}

/**
 * A single file-level tagged logger, used by the warning paths of terminateCommand and closeInput.
 */
private val LOG = Logger.tag("DaemonSshApiServerImpl")
