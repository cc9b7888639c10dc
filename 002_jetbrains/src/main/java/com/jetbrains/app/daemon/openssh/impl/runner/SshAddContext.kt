/*
 * Describes one ssh-add run, with its key path and environment, and lets it be cancelled.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

interface SshAddContext {
    val id: String
    val keyPath: String
    val environment: Map<String, String>

    fun cancel()
}
