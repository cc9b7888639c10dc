/*
 * Holds one deployment tracker per session id in a concurrent map, so a tracker created here can
 * later be looked up by its session.
 */
package com.jetbrains.app.daemon.ijent.statuses

import java.util.concurrent.ConcurrentHashMap

object IjentDeploymentTrackerRegistry {
  suspend fun create(sessionId: String): IjentDeploymentProcessTracker {
    val tracker = IjentDeploymentProcessTracker.create()


    // putIfAbsent checks and inserts in one atomic step, so a second create for the same session
    // throws and its new tracker is not stored.
    val existing = trackers.putIfAbsent(sessionId, tracker)
    if (existing != null) {
      error("IJent deployment tracker already exists for session: $sessionId")
    }

    return tracker
  }

  fun getStatusFlow(sessionId: String): IjentDeploymentProcessTracker =
    trackers[sessionId] ?: error("IJent deployment tracker not found for session: $sessionId")
  fun getStatusFlowOrNull(sessionId: String): IjentDeploymentProcessTracker? = trackers[sessionId]

  private val trackers = ConcurrentHashMap<String, IjentDeploymentProcessTracker>()
}
