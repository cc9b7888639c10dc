/*
 * Holds deployment status in a shared flow that replays its latest value.
 */
package com.jetbrains.app.daemon.ijent.statuses

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class IjentDeploymentProcessTracker {
  companion object {
    /**
     * Use this instead of the constructor. It seeds the replay cache, which currentStatus reads
     * with last() and would otherwise find empty.
     */
    suspend fun create(): IjentDeploymentProcessTracker {
      val tracker = IjentDeploymentProcessTracker()
      tracker.flow.emit(IjentDeploymentStatus.NotStarted)
      return tracker
    }
  }

  private val flow = MutableSharedFlow<IjentDeploymentStatus>(replay = 1)
  val statusFlow: Flow<IjentDeploymentStatus> = flow

  val currentStatus: IjentDeploymentStatus
    get() = flow.replayCache.last()

  internal suspend fun updateStatus(status: IjentDeploymentStatus) {
    flow.emit(status)
  }
}
