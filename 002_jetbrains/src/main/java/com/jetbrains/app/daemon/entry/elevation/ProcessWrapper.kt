package com.jetbrains.app.daemon.entry.elevation

import java.util.concurrent.CompletableFuture

/**
 * Wraps the process with the simplified API
 */
class ProcessWrapper(
    val pid: Long,
    val onExit: CompletableFuture<Int>,
)
