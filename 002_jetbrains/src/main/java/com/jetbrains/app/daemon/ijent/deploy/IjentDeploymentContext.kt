/*
 * Carries all inputs of one deploy call as a single immutable value, so deployers take one
 * argument and callers can derive variants with copy.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ijent.TlsServerData
import com.jetbrains.app.daemon.ijent.download.IjentDistribution
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentProcessTracker
import com.jetbrains.app.ssh.SshConnection

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

data class IjentDeploymentContext(
  val environmentId: String,
  val coroutineScope: CoroutineScope,
  val sshConnection: SshConnection,
  val envVariables: Map<String, String>,
  val distribution: IjentDistribution,
  val localPath: Path?,
  val statusTracker: IjentDeploymentProcessTracker,
  val tlsServerData: TlsServerData? = null,
)
