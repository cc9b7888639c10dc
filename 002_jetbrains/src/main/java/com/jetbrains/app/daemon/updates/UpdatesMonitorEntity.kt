/*
 * Holds the persistent state that paces daemon update checks: the launches since the last
 * successful check, the time of the last attempt and the delay before the next one. getOrCreate
 * returns the single stored entity, first deleting one with invalid values, or otherwise creates
 * one with zero launches, the given time and the default delay. All mutators run inside a
 * ChangeScope.
 */
package com.jetbrains.app.daemon.updates

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.daemon.shared.updates.defaultUpdateCheckDelay
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.delete
import com.jetbrains.rhizomedb.set

import fleet.kernel.Durable
import fleet.kernel.DurableEntityType

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant

import kotlinx.serialization.builtins.serializer

class UpdatesMonitorEntity(override val eid: Int) : Entity {
  val successfulLaunches: Int by successfulLaunchesAttr
  val previousCheckTime: Instant by previousCheckTimeAttr
  val checkDelay: Duration by checkDelayAttr

  context(_: ChangeScope)
  fun incrementSuccessfulLaunches() {
    // Reads the current value and writes it back plus one, so 3 becomes 4.
    this[successfulLaunchesAttr] = successfulLaunches + 1
  }

  context(_: ChangeScope)
  fun recordSuccessfulCheck(now: Instant, serverCheckDelay: Duration) {
    this[previousCheckTimeAttr] = now
    // Resetting the counter restarts the count that is sent with the next request.
    this[successfulLaunchesAttr] = 0
    this[checkDelayAttr] = serverCheckDelay
  }

  context(_: ChangeScope)
  /**
   * Each failure doubles the stored delay, so a 1h delay becomes 2h and then 4h until a successful
   * check replaces it with the server's value.
   */
  fun recordHttpFailure(now: Instant) {
    // For exponential back off
    this[previousCheckTimeAttr] = now

    // We don't update successfullLaunches

    // calculate next delay
    this[checkDelayAttr] = checkDelay * 2
  }

  companion object : DurableEntityType<UpdatesMonitorEntity>(UpdatesMonitorEntity::class, ::UpdatesMonitorEntity) {
    /**
     * The attributes are private, so the stored values change only through the mutators above and
     * getOrCreate.
     */
    private val successfulLaunchesAttr: Required<Int> = requiredValue("successfulLaunches", Int.serializer())
    private val previousCheckTimeAttr: Required<Instant> = requiredValue("previousCheckTime", Instant.serializer())
    private val checkDelayAttr: Required<Duration> = requiredValue("checkDelay", Duration.serializer())

    context(_: ChangeScope)
    /**
     * The now argument is used only when a new entity is created, and an existing valid entity
     * keeps its stored time.
     */
    fun getOrCreate(now: Instant): UpdatesMonitorEntity {
      // There should be exactly one
      val entity = getExistingOrDelete()

      return entity ?: new {
        it.set(successfulLaunchesAttr, 0)
        it.set(previousCheckTimeAttr, now)
        it.set(checkDelayAttr, defaultUpdateCheckDelay)
        it.set(Durable.storageKeyAttr, daemonStorageKey)
      }
    }

    context(_: ChangeScope)
    private fun getExistingOrDelete(): UpdatesMonitorEntity? {
      val entity = singleOrNull()
      if (entity == null) {
        return null
      }

      // Stored state is discarded if the delay is zero or negative, the counter is negative or the
      // last check time lies after the current time, so that getOrCreate rebuilds it with
      // defaults.
      if (!entity.checkDelay.isPositive() ||
          entity.successfulLaunches < 0 ||
          entity.previousCheckTime > Clock.System.now()) {
        entity.delete()
        return null
      }

      return entity
    }
  }
}
