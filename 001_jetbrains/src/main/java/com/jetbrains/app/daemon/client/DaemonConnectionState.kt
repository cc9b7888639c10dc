package com.jetbrains.app.daemon.client

/**
 * High-level connection state used by observers and higher-level waiters.
 */
public sealed interface DaemonConnectionState {
    /**
     * Equal info gives equal states, so StateFlow does not re-emit them.
     */
    public data class Connected(val info: DaemonProcessInfo) : DaemonConnectionState {
        public val version: String
            get() = info.version

    }
    public data object Disconnected : DaemonConnectionState
}
