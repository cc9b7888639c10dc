package com.jetbrains.app.daemon.openssh

/**
 * An SSH target and how to reach it. Null values leave the choice to ssh and its configuration.
 */
data class ConnectionInfo(
  val host: String,
  val userName: String?,
  val port: Int?,
  val privateKeyPaths: List<String>?,
  val sshConfigPath: String?,
  val shouldUseSystemConfiguration: Boolean,
  val shouldUseSystemSshAgent: Boolean,
  val shouldAskForPassword: Boolean,
  val sshExecutablePath: String?,
  val askpassExecutablePath: String?,
  val environment: Map<String, String>?,
  val connectionTimeoutMillis: Long?,
)

/** Names a connection in logs and file names, as `user@host:port`. */
data class SshConnectionId(val connectionInfo: ConnectionInfo) {
  override fun toString(): String = buildString {
    connectionInfo.userName?.let { append(it).append('@') }
    append(connectionInfo.host)
    connectionInfo.port?.let { append(':').append(it) }
  }
}
