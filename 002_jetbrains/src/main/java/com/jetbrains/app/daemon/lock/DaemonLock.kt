/*
 * Picks the platform lock for the current OS and builds the lock names it passes in. Each name
 * combines hashes of the user name and a daemon directory, so only callers with the same user and
 * directory share a lock. Each tryLock returns a closeable that holds the lock, or null when
 * another holder has it.
 */
package com.jetbrains.app.daemon.lock

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.Os
import java.security.MessageDigest

object DaemonLock {
    fun tryLock(): AutoCloseable? = tryLock(lockName)

    fun tryLockInstallation(): AutoCloseable? = tryLock(installationLockName)

    fun tryLock(lockName: String): AutoCloseable? {
        LOG.debug("Trying to lock on '$lockName'")

        return when (Os.current) {
            Os.Windows -> tryLockWindowsMutex(lockName)
            Os.Mac -> tryLockMacCfMessagePort(lockName)
            Os.Linux -> tryLockUnixSocket(lockName)
        }
    }

    private val lockName: String by lazy {
        val userName = System.getProperty("user.name")
        val dataDir = DaemonPaths.dataDirectory.toString()
        "jetbrainsd-${userName.stableHash()}-${dataDir.stableHash()}"
    }

    private val installationLockName: String by lazy {
        val userName = System.getProperty("user.name")
        val bundlesDir = DaemonPaths.bundlesDirectory.toString()
        "jetbrainsd-installation-${userName.stableHash()}-${bundlesDir.stableHash()}"
    }

    // Deterministic, collision-resistant identifier safe for kernel object names and AF_UNIX paths.
    private fun String.stableHash(): String {
        // SHA-256 of the UTF-8 bytes, cut to 16 bytes and printed as 32 hex digits. The daemon
        // name is then 11+32+1+32 = 76 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
        return digest
            .take(16)
            .joinToString(separator = "") { "%02x".format(it) }
    }

    internal val LOG = Logger.tag("lock")
}
