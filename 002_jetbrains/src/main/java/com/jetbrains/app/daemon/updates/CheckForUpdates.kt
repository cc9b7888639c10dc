/*
 * Runs the daemon's background update checks: one check after a jittered initial wait, then more
 * checks whenever the stored monitor entity says the server-given delay has passed. Each check
 * reads launch counts from that entity and the client's failed-launch count from a JSON file in
 * the daemon data directory. It sends both to the checker, then records success or failure back
 * into the entity inside change transactions. After a successful report, the client file's trigger
 * count is reset to zero, with retries.
 */
package com.jetbrains.app.daemon.updates

import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.updates.SharedUpdateCheckState
import com.jetbrains.app.daemon.shared.updates.UpdateCheckResponse
import com.jetbrains.app.daemon.shared.updates.defaultUpdateCheckDelay
import com.jetbrains.app.daemon.shared.updates.withJitter
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import fleet.kernel.change
import java.nio.file.Path
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Returns Nothing because it either suspends until cancelled or loops forever. The
 * successful-launch counter is bumped once per call, before any check runs.
 */
internal suspend fun periodicUpdateCheck(
    clock: Clock = Clock.System,
    checker: DaemonUpdateChecker = DefaultDaemonUpdateChecker(),
    random: Random = Random,
    initialCheckDelay: Duration = defaultUpdateCheckDelay,
    cycleCheckDelay: Duration = defaultUpdateCheckCycleDelay,
): Nothing {
    if (checker.shouldCheckForUpdates()) {
        change {
            UpdatesMonitorEntity.getOrCreate(clock.now()).incrementSuccessfulLaunches()
        }
    } else {
        LOG.info("Updates check disabled for snapshot builds")
        awaitCancellation()
    }

    var uptimeCheckCount = 0

    // Waits only the extra amount that withJitter adds on top of initialCheckDelay; if that
    // difference is zero or negative, delay returns at once.
    delay(withJitter(initialCheckDelay, random) - initialCheckDelay)
    checkForUpdates(uptimeCheckCount, clock, checker)
    uptimeCheckCount++

    while (true) {
        val updateMonitor =
            change {
                UpdatesMonitorEntity.getOrCreate(clock.now())
            }

        // Example: the last check was at 10:00 with a 60-minute checkDelay, and now is 10:30, so
        // 30 minutes remain. The loop sleeps min(30 min, 1 min) = 1 min and then re-reads the
        // entity, so new values written there take effect within a cycle.
        val remainingDelay = updateMonitor.previousCheckTime + updateMonitor.checkDelay - clock.now()
        if (remainingDelay.isPositive()) {
            delay(minOf(remainingDelay, cycleCheckDelay))
        } else {
            checkForUpdates(uptimeCheckCount, clock, checker)
            uptimeCheckCount++
        }
    }
}

internal suspend fun checkForUpdates(
    uptimeCheckCount: Int,
    clock: Clock = Clock.System,
    checker: DaemonUpdateChecker = DefaultDaemonUpdateChecker(),
) {
    try {
        val now = clock.now()
        val updateMonitor = change {
            UpdatesMonitorEntity.getOrCreate(now)
        }

        val clientState = readClientUpdateState()
        // A missing file, a null count or a non-positive count are all reported as 0.
        val clientFailedLaunches = clientState?.triggerCount?.takeIf { it > 0 } ?: 0

        // A null response is turned into an exception so it takes the failure path below.
        val updateCheckResponse: UpdateCheckResponse = checker.checkForUpdates(
            successfulLaunches = updateMonitor.successfulLaunches,
            previousFailedLaunches = clientFailedLaunches,
            uptimeCheckCount = uptimeCheckCount,
        ) ?: error("No update check response")
        // The time is read again after the network call, so the next delay is measured from when
        // the check finished.
        val successNow = clock.now()
        // The server sends checkDelay as whole seconds.
        change {
            updateMonitor.recordSuccessfulCheck(
                now = successNow,
                serverCheckDelay = updateCheckResponse.checkDelay.toDuration(DurationUnit.SECONDS),
            )
        }

        // Clear failed launches after successful server report
        if (clientFailedLaunches > 0 && clientState != null) {
            clearPreviousFailedLaunches(clientState)
        }

        LOG.info("Updates check completed successfully")
    } catch (e: Exception) {
        // Rethrows if the coroutine was cancelled, so cancellation is not recorded as a failed
        // check.
        currentCoroutineContext().ensureActive()
        val now = clock.now()
        try {
            change {
                UpdatesMonitorEntity.getOrCreate(now).recordHttpFailure(now)
            }
        } catch (ignore: Exception) {
            currentCoroutineContext().ensureActive()
        }
        LOG.warn("Updates check failed, doubling check delay ${e.javaClass.canonicalName} ${e.message}")
    }
}

/**
 * Returns null when the file is missing, unreadable or not valid JSON.
 */
private fun readClientUpdateState(): SharedUpdateCheckState? {
    return try {
        val content = clientStateFilePath.readText()
        lenientJson.decodeFromString<SharedUpdateCheckState>(content)
    } catch (_: Exception) {
        null
    }
}

/**
 * Makes up to three attempts and pauses 300 ms after every failure, including the last one. It
 * writes a copy of the state read before the check, so any other changes made to the file since
 * then are overwritten.
 */
private suspend fun clearPreviousFailedLaunches(state: SharedUpdateCheckState) {
    val maxRetryCount = 3
    for (attempt in 1..maxRetryCount) {
        try {
            val updatedState = state.copy(triggerCount = 0)
            val content = lenientJson.encodeToString(updatedState)
            clientStateFilePath.writeText(content)
            LOG.info("Cleared client trigger count after successful report")
            return
        } catch (e: Exception) {
            delay(300.milliseconds)
            if (attempt == maxRetryCount) {
                LOG.error("Failed to clear client updates state after multiple attempts: ${e.javaClass.name} - ${e.message}")
            } else {
                LOG.warn("Failed to clear client updates state: ${e.javaClass.name} - ${e.message}")
            }
        }
    }
}

/**
 * Caps each sleep, so the loop wakes at least once a minute.
 */
private val defaultUpdateCheckCycleDelay = 1.minutes

internal val LOG = Logger.tag("updates")

private val clientStateFilePath = DaemonPaths.dataDirectory.resolve("client-updates-state.json")

/**
 * Unknown keys in the client file are ignored when decoding.
 */
private val lenientJson = Json { ignoreUnknownKeys = true }
