/*
 * Turns SSH errors into deployment error values. A list is first passed through
 * normalizeForValidation and then collapsed into nothing, one error or a composite. Each single
 * error also maps to an enum type and a readable message. Both `when` mappers have no else branch,
 * so every SshError case needs a branch in each.
 */
package com.jetbrains.app.daemon.ijent.errors

import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.normalizeForValidation

internal fun List<SshError>.toDeployError(): DeployError? {
  val normalizedErrors = normalizeForValidation()
  // Branching on the normalized size: zero errors gives null, meaning nothing to report. Three
  // normalized errors become one CompositeSshValidationError that holds all three.
  return when (normalizedErrors.size) {
    0 -> null
    1 -> DeployError.SshValidationError(normalizedErrors.single())
    else -> DeployError.CompositeSshValidationError(normalizedErrors)
  }
}

fun SshError.toIjentDeployErrorType(): IjentDeployErrorType {
  // Object cases compare by identity. Cases that carry data use `is` checks.
  return when (this) {
    SshError.HostUnreachable -> IjentDeployErrorType.HOST_UNREACHABLE
    is SshError.UnresolvedHostname -> IjentDeployErrorType.UNRESOLVED_HOSTNAME
    SshError.ConnectionTimeout -> IjentDeployErrorType.CONNECTION_TIMEOUT
    SshError.ConnectionRefused -> IjentDeployErrorType.CONNECTION_REFUSED
    SshError.AuthenticationError -> IjentDeployErrorType.AUTHENTICATION_ERROR
    is SshError.TooWidePermissions -> IjentDeployErrorType.TOO_WIDE_PERMISSIONS
    is SshError.InaccessibleFile -> IjentDeployErrorType.INACCESSIBLE_FILE
    is SshError.HostKeyVerificationFailed -> IjentDeployErrorType.HOST_KEY_VERIFICATION_FAILED
    is SshError.SshAgentConflict -> IjentDeployErrorType.SSH_AGENT_CONFLICT
    SshError.ForwardingProhibited -> IjentDeployErrorType.FORWARDING_PROHIBITED
  }
}

fun SshError.toIjentDeployErrorMessage(): String {
  // Data-carrying cases put their fields into the text, such as the hostname and the resolution
  // reason.
  return when (this) {
    SshError.HostUnreachable -> "Failed to initialize access to the remote host"
    is SshError.UnresolvedHostname -> "The hostname '$hostname' could not be resolved: $reason"
    SshError.ConnectionTimeout -> "Connection timeout"
    SshError.ConnectionRefused -> "Connection refused"
    SshError.AuthenticationError -> "Failed to authenticate to remote host"
    is SshError.TooWidePermissions -> "The public key '$keyPath' is ignored because permissions are too open"
    is SshError.InaccessibleFile -> "Inaccessible $type file at $path: $reason"
    is SshError.HostKeyVerificationFailed -> "Host key verification failed for host '$host'"
    is SshError.SshAgentConflict -> "Detected a conflict in ssh-agent configuration: IdentityAgent=$identityAgentPath, SSH_AUTH_SOCK=$sshAuthSock"
    SshError.ForwardingProhibited -> "The TCP port forwarding is administratively prohibited on SSH server"
  }
}
