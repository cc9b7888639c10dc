/*
 * Owns a native socket descriptor used as the Linux lock. close calls close on it and turns a
 * nonzero result into an exception.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.lock.DaemonLock.LOG
import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.sun.jna.platform.linux.LibC

internal class SocketHandle(private val lockName: String, val socket: Int) : AutoCloseable {
    override fun close() {
        LOG.debug("'$lockName' Closing socket...")
        if (LibC.INSTANCE.close(socket) != 0) {
            throw LastNativeErrorException("close")
        }
        LOG.info("'$lockName' Socket closed")
    }
}
