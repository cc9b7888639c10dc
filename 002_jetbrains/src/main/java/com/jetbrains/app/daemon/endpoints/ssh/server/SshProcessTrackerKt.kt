@file:JvmName("SshProcessTrackerKt")

package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration.Companion.seconds

private const val BUFFER_SIZE = 100

// Timeout for process termination
internal val PROCESS_TERMINATE_TIMEOUT = 5.seconds

internal val LOG = Logger.tag("SshProcessTracker")

/** Returns `true` if the process finished before [timeout], otherwise whether it is no longer alive. */
private suspend fun java.lang.ProcessHandle.awaitExit(timeout: kotlin.time.Duration): Boolean =
    withTimeoutOrNull(timeout) {
        // If the timeout hits first, isAlive is checked so a process that exited just then still
        // counts as finished.
        onExit().await()
        true
    } ?: !isAlive
