/*
 * Moves messages between a WebSocket session and coroutine channels. processIncoming decodes each
 * text frame and forwards it, failing on non-text frames or on an abnormal close. processOutgoing
 * encodes each queued value into a text frame until its channel closes.
 */
@file:JvmName("WsKt")

package com.jetbrains.app.daemon.endpoints.runtime.shared

import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

internal suspend fun <I> processIncoming(
    session: DefaultWebSocketSession,
    serializers: Serializers<I, *>,
    incomingChannel: SendChannel<I>
) {
    for (frame in session.incoming) {
        currentCoroutineContext().ensureActive() // check for cancellation between frames
        when(frame) {
            is Frame.Text -> {
                val incomingText = frame.readText()
                val incomingMessage = serializers.deserialize(incomingText)
                incomingChannel.trySendOrSuspend(incomingMessage)
            }
            else -> {
                // Any frame that is not text stops processing with IllegalStateException.
                error("Incoming frame is not supported: ${frame}")
            }
        }
    }

    // Once the incoming frames end, anything but a normal close is reported as an error.
    session.throwIfNotClosedNormally()
}

/**
 * Tries a non-blocking send first, and suspends only when the channel refuses the value, for
 * example when its buffer is full.
 */
private suspend fun <T> SendChannel<T>.trySendOrSuspend(value: T) {
    if (!trySend(value).isSuccess) send(value)
}

suspend fun DefaultWebSocketSession.throwIfNotClosedNormally() {
    val reason = closeReason.await()
    // A null reason counts as abnormal, so it throws as well.
    if (reason?.knownReason != CloseReason.Codes.NORMAL) {
        throw IncomingChannelClosed(reason)
    }
}


internal suspend fun <I, O> processOutgoing(
    outgoingChannel: ReceiveChannel<O>,
    serializers: Serializers<I, O>,
    outgoingFrames: SendChannel<Frame>
) {
    for (outgoingMessage in outgoingChannel) {
        val serializedMessage = serializers.serialize(outgoingMessage)
        val frame = Frame.Text(serializedMessage)
        outgoingFrames.send(frame)
    }
}


/**
 * Returns the same object when it already is a CancellationException; otherwise wraps it, keeping
 * the original as the cause.
 */
inline fun Throwable.asCancellationException(): CancellationException {
    return this as? CancellationException ?: CancellationException(toString()).apply { initCause(this@asCancellationException) }
}
