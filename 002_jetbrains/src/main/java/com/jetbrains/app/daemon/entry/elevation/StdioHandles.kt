package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.platform.win32.WinNT.HANDLE

/**
 * Owns the three standard-stream handles. close() releases all of them.
 */
internal class StdioHandles(
    val stdin: HANDLE,
    val stdout: HANDLE,
    val stderr: HANDLE,
) : AutoCloseable {
    override fun close() {
        closeIfNotNull(stdin)
        closeIfNotNull(stdout)
        closeIfNotNull(stderr)
    }
}
