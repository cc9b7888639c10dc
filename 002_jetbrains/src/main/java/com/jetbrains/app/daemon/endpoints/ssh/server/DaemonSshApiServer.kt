/*
 * Declares the server side of the daemon's SSH endpoints as five suspending operations, each
 * taking one request model and returning its matching response model. installDaemonSshApi maps
 * each operation to a POST path and does the JSON decoding and encoding around the call, so
 * implementations only handle typed objects.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse

interface DaemonSshApiServer {
    suspend fun closeInput(request: CloseInputRequest): CloseInputResponse

    suspend fun connect(request: ConnectRequest): ConnectResponse

    /**
     * Served at /ssh/execute, not a path named after the method; terminateCommand is likewise
     * served at /ssh/terminate.
     */
    suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse

    suspend fun setCommandKeepAlive(request: SetCommandKeepAliveRequest): SetCommandKeepAliveResponse

    suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse
}
