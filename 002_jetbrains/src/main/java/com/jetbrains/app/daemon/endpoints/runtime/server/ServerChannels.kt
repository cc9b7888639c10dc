package com.jetbrains.app.daemon.endpoints.runtime.server

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * A channel given as null was not requested, and reading its property throws IllegalStateException
 * instead of returning null.
 */
private class ServerChannels<I, O>(
    _incoming: ReceiveChannel<I>?,
    _outgoing: SendChannel<O>?,
) {
    private val _incoming = _incoming

    private val _outgoing = _outgoing

    val incoming: ReceiveChannel<I>
        get() = checkNotNull(_incoming) { "Incoming channel was not requested" }

    val outgoing: SendChannel<O>
        get() = checkNotNull(_outgoing) { "Outgoing channel was not requested" }
}
