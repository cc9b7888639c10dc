package com.jetbrains.app.daemon.client

import java.nio.file.Path

/**
 * Extracts daemon payload so the client can launch it.
 */
public interface DaemonExtractor {
    /**
     * Suspends until the payload is written under target, ready to launch.
     */
    public suspend fun extractTo(target: Path)
}
