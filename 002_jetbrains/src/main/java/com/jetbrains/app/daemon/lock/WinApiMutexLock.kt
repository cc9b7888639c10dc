/*
 * Implements the Windows lock with a named mutex in the Global namespace. The mutex is opened or
 * created and tried once without waiting; its handle is closed at once when the try fails or
 * throws. On success, the returned closeable releases ownership and then closes the handle.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.lock.DaemonLock.LOG
import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.debug
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinError.ERROR_ALREADY_EXISTS

internal fun tryLockWindowsMutex(lockName: String): AutoCloseable? {
    val mutex = getOrCreateMutex(lockName)
    val acquireHandle = try {
        mutex.acquire()
    } catch (t: Throwable) {
        // Closes the handle before rethrowing. use adds any close failure as a suppressed
        // exception.
        mutex.use { throw t }
    }
    if (acquireHandle == null) {
        mutex.close()
        return null
    }
    // Release the mutex first, then close its handle
    return AutoCloseable {
        mutex.use {
            acquireHandle.use { }
        }
    }
}

private fun getOrCreateMutex(lockName: String): MutexHandle {
    val mutexHandle = Kernel32.INSTANCE.CreateMutex(null, false, "Global\\$lockName")
    val mutexExisted = Native.getLastError() == ERROR_ALREADY_EXISTS
    if (mutexExisted) LOG.debug("'$lockName' CreateMutex already existed")

    if (mutexHandle == null) {
        throw LastNativeErrorException("CreateMutex")
    }

    return MutexHandle(lockName, mutexHandle)
}
