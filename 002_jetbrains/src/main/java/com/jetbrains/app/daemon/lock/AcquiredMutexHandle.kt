/*
 * Represents ownership of a Windows mutex that has already been acquired. Closing it calls
 * ReleaseMutex on the shared handle and turns a failed call into an exception. The handle itself
 * stays open, and MutexHandle closes it.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.lock.DaemonLock.LOG
import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT

internal class AcquiredMutexHandle(private val lockName: String, private val handle: WinNT.HANDLE) : AutoCloseable {
    override fun close() {
        LOG.debug("'$lockName' Releasing mutex...")
        if (!Kernel32.INSTANCE.ReleaseMutex(handle)) {
            throw LastNativeErrorException("ReleaseMutex")
        }

        LOG.info("'$lockName' Mutex released")
    }
}
