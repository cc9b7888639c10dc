/*
 * Defines callbacks for client start, each connection attempt, connects and disconnects, all with
 * empty default bodies so implementers override only what they need. Attempt reports carry
 * iteration and attempt counters, an iteration Uuid, timings and the DaemonConnectionResult.
 */
package com.jetbrains.app.daemon.client

import kotlin.time.Duration
import kotlin.uuid.Uuid

/**
 * Observer for daemon client start, connection attempts, connects and disconnects.
 *
 * All callbacks do nothing by default.
 */
public interface DaemonEventReporter {
    public fun onDaemonClientStarted(requiredVersion: String) { }

    public fun reportConnectionAttempt(
        iteration: Int,
        iterationId: Uuid,
        attempt: Int,
        source: LaunchSource,
        subAttempt: Int,
        beforeAttemptDuration: Duration,
        attemptDuration: Duration,
        elapsedSinceIterationStart: Duration,
        result: DaemonConnectionResult
    ) { }

    public fun reportConnected(
        iteration: Int,
        iterationId: Uuid,
        downtime: Duration,
        attempts: Int,
        connectedTo: DaemonProcessInfo
    ) { }

    public fun reportDisconnected(
        iteration: Int,
        iterationId: Uuid,
        uptime: Duration,
        disconnectedFrom: DaemonProcessInfo
    ) { }

    /**
     * Tells which daemon copy an attempt launched.
     */
    public enum class LaunchSource {
        CURRENT_INSTALLED,
        BUNDLED,

    }
}
