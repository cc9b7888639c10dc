/*
 * Wraps an open Windows mutex handle. acquire polls the mutex without waiting and, on success,
 * returns an AcquiredMutexHandle on the same handle, while close only closes the handle. The
 * acquired object must therefore be closed before this one, because releasing needs the handle to
 * still be open.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.lock.DaemonLock.LOG
import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase.WAIT_ABANDONED
import com.sun.jna.platform.win32.WinBase.WAIT_FAILED
import com.sun.jna.platform.win32.WinBase.WAIT_OBJECT_0
import com.sun.jna.platform.win32.WinError.WAIT_TIMEOUT
import com.sun.jna.platform.win32.WinNT

internal class MutexHandle(private val lockName: String, private val handle: WinNT.HANDLE) : AutoCloseable {
    override fun close() {
        LOG.debug("'$lockName' Closing mutex handle...")
        if (!Kernel32.INSTANCE.CloseHandle(handle)) {
            throw LastNativeErrorException("CloseHandle")
        }

        LOG.debug("'$lockName' Mutex handle closed")
    }

    fun acquire(): AutoCloseable? {
        // A zero timeout makes this a non-blocking test: it returns at once with WAIT_TIMEOUT when
        // another owner holds the mutex.
        val wait = Kernel32.INSTANCE.WaitForSingleObject(handle, 0)
        when (wait) {
            WAIT_FAILED -> {
                throw LastNativeErrorException("WaitForSingleObject")
            }

            WAIT_OBJECT_0 -> {
                LOG.info("${wait.toHexString()} '$lockName' Mutex was acquired")
                return AcquiredMutexHandle(lockName, handle)
            }

            // An abandoned mutex had an owner that ended without releasing it. The wait still
            // grants ownership, so this case is treated as acquired.
            WAIT_ABANDONED -> {
                LOG.info("${wait.toHexString()} '$lockName' Mutex was acquired (was abandoned)")
                return AcquiredMutexHandle(lockName, handle)
            }

            WAIT_TIMEOUT -> {
                LOG.info("${wait.toHexString()} '$lockName' Mutex was not acquired (already held)")
                return null
            }

            else -> {
                throw LastNativeErrorException(
                    "WaitForSingleObject",
                    "Unexpected return value"
                )
            }
        }
    }
}
