/*
 * Keeps registered SSH connections in a concurrent map under random UUID handles. register creates
 * the handle and its context, and get looks the context up again by handle.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SshConnectionRegistry {
    private val connections = ConcurrentHashMap<String, SshConnectionContext>()

    fun register(connectionInfo: ConnectionInfo): SshConnectionContext {
        val connectionHandle = UUID.randomUUID().toString()
        val context = SshConnectionContext(connectionHandle, connectionInfo)
        connections[connectionHandle] = context
        return context
    }

    /**
     * Throws IllegalArgumentException for an unknown handle instead of returning null.
     */
    fun get(connectionHandle: String): SshConnectionContext {
        return connections[connectionHandle]
            ?: throw IllegalArgumentException("Connection not found: $connectionHandle")
    }
}
