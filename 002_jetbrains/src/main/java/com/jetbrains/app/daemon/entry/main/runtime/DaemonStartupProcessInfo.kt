package com.jetbrains.app.daemon.entry.main.runtime

import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.serialization.Serializable

/** How far the daemon's start has come; the launcher reads it from `process_info.json`. */
@Serializable
enum class StartupPhase { LOCK_ACQUIRED, SERVER_STARTED, SERVER_RESTARTING }

/**
 * The starting daemon's heartbeat: who it is, how long it has been starting ([ageNanos] since its
 * process began) and its [phase].
 */
@Serializable
data class DaemonStartupProcessInfo(
  val version: String,
  val pid: Long,
  val processToken: String?,
  val ageNanos: Long,
  val phase: StartupPhase,
) {
  val age: Duration get() = ageNanos.nanoseconds
}

/** The launcher that is installing a bundle, so others wait for it or leave. */
@Serializable
data class DaemonInstallationProcessInfo(
  val version: String,
  val pid: Long,
  val processToken: String?,
)
