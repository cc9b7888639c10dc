/*
 * Owns the four handles that openTokenHandles opens and closes them together: tokens first and the
 * Explorer process last, the reverse of acquisition order.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.platform.win32.WinNT.HANDLE

internal class ImpersonationHandles(
    private val explorerProcess: HANDLE,
    private val explorerToken: HANDLE,
    val stdioToken: HANDLE,
    val processCreationToken: HANDLE,
) : AutoCloseable {
    override fun close() {
        closeIfNotNull(processCreationToken)
        closeIfNotNull(stdioToken)
        closeIfNotNull(explorerToken)
        closeIfNotNull(explorerProcess)
    }
}
