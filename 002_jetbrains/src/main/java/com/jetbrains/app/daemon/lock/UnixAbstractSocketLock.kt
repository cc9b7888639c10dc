/*
 * Implements the Linux lock by binding a datagram socket to a name in the abstract socket
 * namespace. A successful bind means the lock is held while the returned socket stays open, and
 * the name is freed when the socket is closed. "Address in use" gives null; any other failure
 * throws after closing the socket.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.lock.DaemonLock.LOG
import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.sun.jna.Native

internal fun tryLockUnixSocket(lockName: String): AutoCloseable? {
    val address: ByteArray = socketAddress(lockName)

    val socket = createSocket(lockName)
    LOG.debug("'$lockName' UDS created")

    val ret = LibCUds.INSTANCE.bind(socket.socket, address, address.size)
    if (ret == 0) {
        LOG.info("'$lockName' UDS was bound")
        return socket
    } else {
        // Read right after bind so that no other native call can overwrite the error code.
        val error = Native.getLastError()
        // EADDRINUSE: another process holds the lock
        if (error == 98) {
            LOG.info("'$lockName' UDS already in use")
            socket.close()
            return null
        } else {
            socket.use {
                throw LastNativeErrorException("bind")
            }
        }
    }
}

private fun socketAddress(lockName: String): ByteArray {
    val nameRawBytes = lockName.toByteArray()
    val addressSize = nameRawBytes.size + 3
    // The limit follows sockaddr_un's 2-byte family plus 108-byte path. The 89-character
    // installation name needs 92 bytes.
    require(addressSize < 110) { "Lock name is too long: $lockName" }
    val addressBytes: ByteArray = ByteArray(addressSize)
    // sockaddr_un: 2-byte family (AF_UNIX), then a leading NUL for the abstract namespace, then the name
    addressBytes[0] = 0x01
    nameRawBytes.copyInto(addressBytes, 3)
    return addressBytes
}

private fun createSocket(lockName: String): SocketHandle {
    // AF_UNIX, SOCK_DGRAM
    val socket = LibCUds.INSTANCE.socket(1, 2, 0)
    if (socket < 0) {
        throw LastNativeErrorException("socket")
    }
    return SocketHandle(lockName, socket)
}
