/*
 * Provides the macOS lock by creating a named local CoreFoundation message port. tryAcquire builds
 * a CF string from the lock name and asks for a local port under that name. A non-null port is
 * wrapped in an instance whose close invalidates and then releases it. A null port means the lock
 * was not obtained and gives null, while a failed string creation throws.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.lock.DaemonLock.LOG
import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.trace
import com.sun.jna.Native
import com.sun.jna.Pointer

internal class CFMessagePortLock private constructor(private val lockName: String, private val port: Pointer) :
    AutoCloseable {
    override fun close() {
        LOG.debug("'$lockName' Invalidating message port...")
        cf.CFMessagePortInvalidate(port)
        LOG.debug("'$lockName' Message port invalidated. Releasing...")
        cf.CFRelease(port)
        LOG.info("'$lockName' Message port released")
    }

    companion object {
        fun tryAcquire(lockName: String): AutoCloseable? {
            val cfName = cf.CFStringCreateWithCString(null, lockName, kCFStringEncodingUTF8)
            if (cfName == null) {
                throw LastNativeErrorException("CFStringCreateWithCString")
            }
            LOG.trace("'$lockName' Name string created")

            val port = cf.CFMessagePortCreateLocal(null, cfName, noOpCallback, null, null)
            // The name string is released on both outcomes, so the port is the only CoreFoundation
            // object left owned here.
            cf.CFRelease(cfName)
            LOG.trace("'$lockName' Name string released")
            if (port == null) {
                LOG.info("'$lockName' Message port was not created")
                return null
            } else {
                LOG.info("'$lockName' Message port was created")

                return CFMessagePortLock(lockName, port)
            }
        }

        private val cf: CF = Native.load("CoreFoundation", CF::class.java)

        private const val kCFStringEncodingUTF8 = 0x08000100

        /**
         * The callback is kept in the companion so JNA holds a strong reference to it while ports
         * may call it. It returns null, so incoming messages get no reply.
         */
        private val noOpCallback = CF.CFMessagePortCallBack { local, msgid, data, info -> null }
    }
}
