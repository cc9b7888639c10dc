package com.jetbrains.app.daemon.client

/**
 * Metadata about a running daemon process.
 *
 * @param pid OS process ID
 * @param processToken Optional token identifying the process
 * @param version Daemon version string
 * @param socketPath Socket path for client connection
 */
public data class DaemonProcessInfo(
    public val pid: Long,
    public val processToken: String?,
    public val version: String,
    public val socketPath: String
)
