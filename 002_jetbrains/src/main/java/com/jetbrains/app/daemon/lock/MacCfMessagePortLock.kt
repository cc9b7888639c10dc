/*
 * Routes the macOS lock request to the CoreFoundation message-port lock.
 */
package com.jetbrains.app.daemon.lock

internal fun tryLockMacCfMessagePort(lockName: String): AutoCloseable? {
    return CFMessagePortLock.tryAcquire(lockName)
}
