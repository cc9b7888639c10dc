package com.jetbrains.app.daemon.client

/**
 * Build constants.
 *
 * [VERSION] is the daemon version this client expects.
 */
object BuildInfo {
    /**
     * String the daemon's version must match for this client; changing it changes which daemons
     * are accepted.
     */
    val VERSION: String = "0.8.6886"

}
