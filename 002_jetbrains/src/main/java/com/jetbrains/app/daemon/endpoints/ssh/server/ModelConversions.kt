/*
 * Translates between the wire-level SSH endpoint types and the openssh domain types in both
 * directions. Incoming connection info and prompt answers become domain values, while domain
 * prompts, SSH errors and SSH exceptions become API messages. Each function is a stateless
 * extension. The prompt-answer converters return null when the answer is some other subtype, so a
 * caller can apply the one matching the prompt it is waiting for.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectionInfo
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.PortRange
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SshConfigDumpError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SshDynamicPortForwardingError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SshExecutableError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SshExecutableMissingError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SshError as ModelSshError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshError as ApiSshError
import com.jetbrains.app.daemon.openssh.ConnectionInfo as DomainConnectionInfo
import com.jetbrains.app.daemon.openssh.SshConfigDumpException
import com.jetbrains.app.daemon.openssh.SshDynamicPortForwardingException
import com.jetbrains.app.daemon.openssh.SshException
import com.jetbrains.app.daemon.openssh.SshExecutableException
import com.jetbrains.app.daemon.openssh.SshExecutableMissingException
import com.jetbrains.app.daemon.openssh.SshPrompt as DomainSshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer as DomainSshPromptAnswer
import com.jetbrains.app.ssh.SshError as DomainSshError

/**
 * Copies fields one to one, but the three boolean flags a client may leave null default to true,
 * so an omitted shouldAskForPassword still allows password prompting.
 */
fun ConnectionInfo.toDomain(): DomainConnectionInfo {
    return DomainConnectionInfo(
        host = host,
        userName = userName,
        port = port,
        privateKeyPaths = privateKeyPaths,
        sshConfigPath = sshConfigPath,
        shouldUseSystemConfiguration = shouldUseSystemConfiguration ?: true,
        shouldUseSystemSshAgent = shouldUseSystemSshAgent ?: true,
        shouldAskForPassword = shouldAskForPassword ?: true,
        sshExecutablePath = sshExecutablePath,
        askpassExecutablePath = askpassExecutablePath,
        environment = environment,
        connectionTimeoutMillis = connectionTimeoutMillis,
    )
}

/**
 * The caller supplies promptId and it is copied into every request so the answer can be matched
 * back; argument order differs per type, with Passphrase putting privateKeyPath first.
 */
fun DomainSshPrompt.toApi(promptId: String): PromptRequest {
    return when (this) {
        is DomainSshPrompt.Password -> PromptRequest.PasswordPrompt(promptId, originalPrompt, host)
        is DomainSshPrompt.Passphrase -> PromptRequest.PassphrasePrompt(promptId, privateKeyPath, originalPrompt)
        is DomainSshPrompt.Fingerprint -> PromptRequest.FingerprintPrompt(promptId, originalPrompt, host, fingerprint)
    }
}

/**
 * Returns null for any answer that is not an AuthAnswer; action strings are matched exactly, so
 * "Answer" or "SKIP" falls into the cancel branch.
 */
fun PromptAnswer.toDomainAuth(): DomainSshPromptAnswer.Auth? {
    return when (this) {
        is PromptAnswer.AuthAnswer -> when (action) {
            "answer" -> DomainSshPromptAnswer.Auth.Answer(value ?: "")
            "cancel" -> DomainSshPromptAnswer.Auth.Cancel
            "skip" -> DomainSshPromptAnswer.Auth.Skip
            // Unknown actions are treated as a cancellation.
            else -> DomainSshPromptAnswer.Auth.Cancel
        }
        else -> null
    }
}

/**
 * Null here means the answer was not a fingerprint answer at all, not a refusal; true maps to YES
 * and false to NO.
 */
fun PromptAnswer.toDomainFingerprint(): DomainSshPromptAnswer.Fingerprint? {
    return when (this) {
        is PromptAnswer.FingerprintAnswer -> if (answer) DomainSshPromptAnswer.Fingerprint.YES else DomainSshPromptAnswer.Fingerprint.NO
        else -> null
    }
}

/**
 * Nullable so callers can tell "not an ssh-add answer" (null) apart from an explicit false.
 */
fun PromptAnswer.toDomainSshAdd(): Boolean? {
    return when (this) {
        is PromptAnswer.SshAddAnswer -> answer
        else -> null
    }
}

/**
 * The when is an expression with no else, so a new domain variant without a branch here stops
 * compilation; field-less variants map to API singletons, and the others copy their details, e.g.
 * TooWidePermissions keeps keyPath.
 */
fun DomainSshError.toApi(): ApiSshError {
    return when (this) {
        is DomainSshError.HostUnreachable -> ApiSshError.HostUnreachable
        is DomainSshError.UnresolvedHostname -> ApiSshError.UnresolvedHostname(hostname, reason)
        is DomainSshError.ConnectionTimeout -> ApiSshError.ConnectionTimeout
        is DomainSshError.ConnectionRefused -> ApiSshError.ConnectionRefused
        is DomainSshError.AuthenticationError -> ApiSshError.AuthenticationError
        is DomainSshError.TooWidePermissions -> ApiSshError.TooWidePermissions(keyPath)
        is DomainSshError.InaccessibleFile -> ApiSshError.InaccessibleFile(type, path, reason)
        is DomainSshError.HostKeyVerificationFailed -> ApiSshError.HostKeyVerificationFailed(host)
        is DomainSshError.SshAgentConflict -> ApiSshError.SshAgentConflict(identityAgentPath, sshAuthSock)
        is DomainSshError.ForwardingProhibited -> ApiSshError.ForwardingProhibited
    }
}

/**
 * Fills each model error through a builder lambda, where bare names refer to the builder being
 * filled, so this@toApi is needed to read the exception's own fields.
 */
fun SshException.toApi(): ModelSshError = when (this) {
    is SshConfigDumpException -> SshConfigDumpError {
        // A null exception message is sent as an empty string.
        message = this@toApi.message.orEmpty()
    }
    is SshDynamicPortForwardingException -> SshDynamicPortForwardingError {
        message = this@toApi.message.orEmpty()
        // The range is copied field by field into the model PortRange, keeping start and end
        // unchanged.
        portRange = PortRange {
            start = this@toApi.portRange.start
            end = this@toApi.portRange.end
        }
    }
    is SshExecutableException -> SshExecutableError {
        message = this@toApi.message.orEmpty()
        path = this@toApi.path
    }
    is SshExecutableMissingException -> SshExecutableMissingError {
        message = this@toApi.message.orEmpty()
    }
}
