package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.ssh.SshError
import java.nio.file.Files
import java.nio.file.Path

/**
 * Decides which keys a run uses: the identity files of the configuration that exist, and the keys
 * that the connection names, which go on ssh's command line.
 */
class SshKeyResolver {
    fun resolveKeys(
        keyPaths: List<String>,
        connectionInfo: ConnectionInfo,
        useKeysFromSshAgent: Boolean,
        agentSocketPath: String?,
        listeners: List<SshListener>,
    ): ResolvedKeys {
        val identityFiles = keyPaths.filter { Files.isRegularFile(Path.of(it)) }
        return ResolvedKeys(identityFiles, connectionInfo.privateKeyPaths.orEmpty(), emptyList())
    }
}

/** Finds a configured IdentityAgent that is not the agent of SSH_AUTH_SOCK. */
class SshAgentConflictDetector(private val authSockProvider: SshAuthSockProvider) {
    fun detectConflict(rawConfig: String, connectionInfo: ConnectionInfo): SshError.SshAgentConflict? {
        if (!connectionInfo.shouldUseSystemSshAgent) return null
        val identityAgent = SshConfigParser(rawConfig).getIdentityAgent() ?: return null
        val authSock = authSockProvider.get() ?: return null
        if (identityAgent == "none" || identityAgent == "SSH_AUTH_SOCK" || identityAgent == authSock) return null
        return SshError.SshAgentConflict(identityAgent, authSock)
    }
}
