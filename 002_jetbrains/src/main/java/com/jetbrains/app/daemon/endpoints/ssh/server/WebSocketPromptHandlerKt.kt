@file:JvmName("WebSocketPromptHandlerKt")

package com.jetbrains.app.daemon.endpoints.ssh.server

/**
 * File-private, so it does not clash with the BUFFER_SIZE in SshProcessTrackerKt.
 */
private const val BUFFER_SIZE = 100
