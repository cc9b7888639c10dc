package com.jetbrains.app.daemon.endpoints.ssh.server

/**
 * ProcessContext that holds only a process handle; being a data class, two instances with equal
 * handles are equal.
 */
private data class RecoveredProcessContext(
    override val processHandle: ProcessHandle,
) : ProcessContext
