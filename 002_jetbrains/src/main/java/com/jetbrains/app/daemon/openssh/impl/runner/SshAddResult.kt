/*
 * Outcome of an ssh-add run: success, a failure with exit code and message, or cancellation by the
 * user.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

sealed interface SshAddResult {
    data object Success: SshAddResult

    data class Failure(val exitCode: Int, val errorMessage: String) : SshAddResult
    data object CancelledByUser : SshAddResult
}
