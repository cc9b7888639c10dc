package com.jetbrains.app.daemon.shared.updates

import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.Serializable

/** Points the update check at another host, such as a service on this machine. */
const val ENV_JETBRAINS_DAEMON_UPDATE_HOST = "JETBRAINS_DAEMON_UPDATE_HOST"

/** The update service that the daemon asks. */
val daemonUpdateHost: String =
  System.getenv(ENV_JETBRAINS_DAEMON_UPDATE_HOST)?.takeIf { it.isNotBlank() } ?: "https://updates-check.example"

/** The delay between two checks until the update service names another. */
val defaultUpdateCheckDelay: Duration = 1.hours

private val updateCheckJitter = 30.seconds

/** [delay] moved by up to half a minute either way, so daemons started together don't all ask at once. */
fun withJitter(delay: Duration, random: Random): Duration = delay + updateCheckJitter * random.nextDouble(-1.0, 1.0)

/** The client's `data/client-updates-state.json`: how often it had to start the daemon anew. */
@Serializable
data class SharedUpdateCheckState(val triggerCount: Int = 0)

/** The update service's answer: the seconds to wait before the next check. */
@Serializable
data class UpdateCheckResponse(val checkDelay: Long)
