/*
 * Starts IJent deployments over an SSH connection and keeps each live session in a concurrent map
 * keyed by a random UUID, so callers can stop it later by that id. startDeploy gets a status
 * tracker from the registry, builds an IjentSession, stores it, starts it, then launches a
 * coroutine that removes the entry once the session finishes. terminateSession stops a session
 * that is still in the map. Once the entry is gone, it falls back to the tracker's last status.
 * Reconnect delays default to exponential backoff with jitter.
 */
package com.jetbrains.app.daemon.ijent

import com.jetbrains.app.daemon.ijent.deploy.DefaultIjentDeployer
import com.jetbrains.app.daemon.ijent.deploy.IjentDeployer
import com.jetbrains.app.daemon.ijent.download.IjentResourceProvider
import com.jetbrains.app.daemon.ijent.download.PackagesIjentResourceProvider
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentProcessTracker
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentStatus
import com.jetbrains.app.daemon.ijent.statuses.IjentDeploymentTrackerRegistry
import com.jetbrains.app.ssh.SshConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IjentConnectionService(
  private val coroutineScope: CoroutineScope,
  private val deployer: IjentDeployer = DefaultIjentDeployer,
  private val resourceProvider: IjentResourceProvider = PackagesIjentResourceProvider,
  private val reconnectDelay: (Int) -> Duration = ::defaultReconnectDelay,
  private val beforeProcessAccepted: suspend () -> Unit = {},
) {
  private val sessions = ConcurrentHashMap<String, IjentSession>()

  suspend fun startDeploy(
    connection: SshConnection,
    version: String,
    settings: IjentDeploymentSettings,
  ): String {
    val sessionId = UUID.randomUUID().toString()
    val tracker: IjentDeploymentProcessTracker = IjentDeploymentTrackerRegistry.create(sessionId)
    val session = IjentSession(
      coroutineScope = coroutineScope,
      sessionId = sessionId,
      connection = connection,
      ijentVersion = version,
      settings = settings,
      tracker = tracker,
      deployer = deployer,
      resourceProvider = resourceProvider,
      reconnectDelay = reconnectDelay,
      beforeProcessAccepted = beforeProcessAccepted,
    )

    // The session is stored before start() so that terminateSession can find it even if it is
    // called as soon as the id is returned.
    check(sessions.putIfAbsent(sessionId, session) == null) {
      "IJent deployment session already exists: $sessionId"
    }

    session.start()
    coroutineScope.launch(CoroutineName("Ijent-cleanup-$sessionId")) {
      session.awaitFinished()
      // The two-argument remove drops the entry only while it still maps to this exact session
      // object.
      sessions.remove(sessionId, session)
    }

    return sessionId
  }

  suspend fun terminateSession(sessionId: String): Boolean {
    val session = sessions[sessionId]
    if (session != null) {
      session.stop()
      return true
    }

    // After cleanup, a repeated terminate still returns true when the session ended with a
    // client-requested stop, and false for any other or unknown status.
    val status = IjentDeploymentTrackerRegistry.getStatusFlowOrNull(sessionId)?.getCurrentStatus()
    return status is IjentDeploymentStatus.ReconnectStopped &&
      status.reason == IjentDeploymentStatus.ReconnectStopped.Reason.CLIENT_STOP
  }

  companion object {
    // Exponential backoff (exponent capped at 30) with up to 25% random jitter.
    private fun defaultReconnectDelay(attempt: Int): Duration {
      // Attempt 1 gives 2^0 = 1 s times a factor of 1.0 to 1.25, so 1 s up to 1.25 s. Attempt 4
      // gives 8 s up to 10 s. Attempts of zero or below clamp to 1 s, and the cap keeps the shift
      // within Long range.
      val exponent = (attempt - 1).coerceIn(0, 30)
      val factor = 1.0 + Random.nextDouble(0.0, 0.25)
      return (1L shl exponent).toDuration(DurationUnit.SECONDS) * factor
    }
  }
}
