/*
 * Request bodies for the SSH API: a connect request sends a ConnectionInfo, and later requests
 * name that connection by its handle string. Process requests also add a process id.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import kotlinx.serialization.Serializable

/** An SSH target; null flags mean true, other null values leave the choice to ssh. */
@Serializable
data class ConnectionInfo(
  val host: String,
  val userName: String? = null,
  val port: Int? = null,
  val privateKeyPaths: List<String>? = null,
  val sshConfigPath: String? = null,
  val shouldUseSystemConfiguration: Boolean? = null,
  val shouldUseSystemSshAgent: Boolean? = null,
  val shouldAskForPassword: Boolean? = null,
  val sshExecutablePath: String? = null,
  val askpassExecutablePath: String? = null,
  val environment: Map<String, String>? = null,
  val connectionTimeoutMillis: Long? = null,
)

/**
 * Wraps the target, so the body is an object with a single connectionInfo field.
 */
@Serializable
data class ConnectRequest(val connectionInfo: ConnectionInfo)

/** Null flags mean false. */
@Serializable
data class ExecuteCommandRequest(
  val connectionHandle: String,
  val command: List<String>,
  val redirectStderrToStdout: Boolean? = null,
  val allocateDynamicProxy: Boolean? = null,
  val allocatePty: Boolean? = null,
)

/**
 * Process requests name a process by both the connection handle and the process id.
 */
@Serializable
data class TerminateCommandRequest(val connectionHandle: String, val processId: String)

@Serializable
data class CloseInputRequest(val connectionHandle: String, val processId: String)

/**
 * keepAlive is required here, unlike the nullable flags of ExecuteCommandRequest.
 */
@Serializable
data class SetCommandKeepAliveRequest(val connectionHandle: String, val processId: String, val keepAlive: Boolean)
