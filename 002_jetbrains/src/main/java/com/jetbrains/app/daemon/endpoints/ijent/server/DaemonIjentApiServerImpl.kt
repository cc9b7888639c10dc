package com.jetbrains.app.daemon.endpoints.ijent.server

import com.jetbrains.app.daemon.endpoints.ijent.shared.model.IjentConfig
import com.jetbrains.app.daemon.endpoints.ijent.shared.model.IjentDeployRequest
import com.jetbrains.app.daemon.endpoints.ijent.shared.model.IjentDeployResponse
import com.jetbrains.app.daemon.endpoints.ijent.shared.model.IjentDeploySuccess
import com.jetbrains.app.daemon.endpoints.ijent.shared.model.TerminateIjentSessionRequest
import com.jetbrains.app.daemon.endpoints.ijent.shared.model.TerminateIjentSessionResponse
import com.jetbrains.app.daemon.endpoints.ssh.server.ApiOpenSshConfigImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.SshConnectionRegistry
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandlerRegistry
import com.jetbrains.app.daemon.ijent.IjentConnectionService
import com.jetbrains.app.daemon.ijent.IjentDeploymentSettings
import com.jetbrains.app.daemon.ijent.IjentEndpoint
import com.jetbrains.app.daemon.ijent.TlsClientData
import com.jetbrains.app.daemon.ijent.TlsServerData
import com.jetbrains.app.daemon.openssh.impl.SshConnectionService
import com.jetbrains.app.daemon.shared.isSnapshotEnvironment

import java.nio.file.Path
import java.nio.file.Paths

class DaemonIjentApiServerImpl(
    private val sshConnectionService: SshConnectionService,
    private val promptHandlerRegistry: WebSocketPromptHandlerRegistry,
    private val sshConnectionRegistry: SshConnectionRegistry,
    private val ijentConnectionService: IjentConnectionService,
) : DaemonIjentApiServer {
    override suspend fun deploy(request: IjentDeployRequest): IjentDeployResponse {
        // Both lookups use the same connection handle, so that handle must already be present in
        // both registries; what happens when it is absent depends on their get methods.
        val connectionContext = sshConnectionRegistry.get(request.connectionHandle)
        val promptHandler = promptHandlerRegistry.get(request.connectionHandle)

        val connection = sshConnectionService.connect(
            config = ApiOpenSshConfigImpl(),
            promptHandler = promptHandler,
            connectionInfo = connectionContext.connectionInfo,
        )

        val sessionId = ijentConnectionService.startDeploy(
            sshConnection = connection,
            requestedVersion = request.ijentVersion,
            settings = request.ijentConfig.toDomain(),
        )
        // The response carries only the session id, which is the value a caller later sends to
        // terminateSession.
        return IjentDeploySuccess {
            setSessionId(sessionId)
        }
    }

    override suspend fun terminateSession(request: TerminateIjentSessionRequest): TerminateIjentSessionResponse {
        val success = ijentConnectionService.terminateSession(request.sessionId)
        return TerminateIjentSessionResponse {
            setSuccess(success)
        }
    }

    private fun IjentConfig.toDomain(): IjentDeploymentSettings {
        // The local snapshot path is only honoured in snapshot environments; an invalid path is ignored.
        val localSnapshotPathValue = if (isSnapshotEnvironment()) localSnapshotPath else null
        // Paths.get throws on a malformed path string; runCatching turns that into null, so
        // deployment goes on without a snapshot path instead of failing.
        val localSnapshotPath: Path? = localSnapshotPathValue?.let { runCatching { Paths.get(it) }.getOrNull() }
        val tlsConfig = tlsConfig
        // One TLS config feeds both sides: the same CA certificate goes into the server data and
        // the client data, and both are null together when no TLS config is set.
        val tlsServerData = tlsConfig?.let {
            TlsServerData(
                serverCertificatePem = it.serverCertificatePem,
                serverPrivateKeyPem = it.serverPrivateKeyPem,
                caCertificatePem = it.caCertificatePem,
            )
        }
        val tlsClientData = tlsConfig?.let {
            TlsClientData(
                authority = it.authority,
                caCertificatePem = it.caCertificatePem,
                clientCertificatePem = it.clientCertificatePem,
                clientPrivateKeyPem = it.clientPrivateKeyPem,
            )
        }
        // A set listening port gives a FixedPort endpoint, otherwise RandomPort on the same
        // address; for example, port 8080 yields FixedPort(listeningAddress, 8080). A null
        // autoReconnect becomes false.
        return IjentDeploymentSettings(
            endpoint = listeningPort?.let { port ->
                IjentEndpoint.FixedPort(
                    ip = listeningAddress,
                    port = port,
                )
            } ?: IjentEndpoint.RandomPort(
                ip = listeningAddress,
            ),
            autoReconnect = autoReconnect ?: false,
            noShutdownOnDisconnect = noShutdownOnDisconnect,
            selfDeleteOnExit = selfDeleteOnExit,
            localSnapshotPath = localSnapshotPath,
            tlsServer = tlsServerData,
            tlsClient = tlsClientData
        )
    }
}
