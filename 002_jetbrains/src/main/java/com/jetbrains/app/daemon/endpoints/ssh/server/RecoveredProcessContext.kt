/*
 * Wraps a ProcessHandle as the ProcessContext of a recovered process.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

internal data class RecoveredProcessContext(
    val processHandle: ProcessHandle,
) : ProcessContext
