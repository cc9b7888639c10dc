/*
 * Declares the suspending operations a daemon test server implements: a greeting, app discovery,
 * logging and an SSH command lookup, plus several calls that return nothing and act only through
 * side effects such as shutdown, closing or waiting.
 */
package com.jetbrains.app.daemon.endpoints.test.server

import com.jetbrains.app.daemon.endpoints.test.shared.model.JetBrainsAppDiscoveryResponse
import com.jetbrains.app.daemon.endpoints.test.shared.model.LogRequest
import com.jetbrains.app.daemon.endpoints.test.shared.model.SshCommandRecordResponse

public interface DaemonTestApiServer {

    /**
     * The exception class arrives as a plain string name, and the message may be null.
     */
    public suspend fun exceptions(exceptionClass: String, message: String?)

    public suspend fun hello(greetingName: String): String

    public suspend fun appDiscovered(): JetBrainsAppDiscoveryResponse

    public suspend fun shutdownServer()

    public suspend fun awaitClose()

    public suspend fun awaitCloseCancelled()

    public suspend fun awaitCancellation()

    public suspend fun cancelAwait()

    public suspend fun awaitClosePublished()

    public suspend fun log(request: LogRequest)

    public suspend fun sshCommandRecord(
        connectionHandle: String,
        processId: String
    ): SshCommandRecordResponse
}
