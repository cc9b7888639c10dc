/*
 * Starts an OpenSshProcess for a given command; it suspends, so callers need a coroutine.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

interface OpenSshRunner {
    suspend fun createProcess(command: OpenSshCommand): OpenSshProcess
}
