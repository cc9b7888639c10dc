package com.jetbrains.app.daemon.endpoints.runtime.server

import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.InSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.OutSerializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.Serializers
import com.jetbrains.app.daemon.endpoints.runtime.shared.processIncoming
import com.jetbrains.app.daemon.endpoints.runtime.shared.processOutgoing
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * A channel given as null was not requested, and reading its property throws IllegalStateException
 * instead of returning null.
 */
private class ServerChannels<I, O>(
    private val _incoming: ReceiveChannel<I>?,
    private val _outgoing: SendChannel<O>?,
) {
    val incoming: ReceiveChannel<I>
        get() = checkNotNull(_incoming) { "Incoming channel was not requested" }

    val outgoing: SendChannel<O>
        get() = checkNotNull(_outgoing) { "Outgoing channel was not requested" }
}

/**
 * A WebSocket endpoint at [path] that receives messages and sends none; [handler] gets them in
 * order, and its channel ends when the client closes normally.
 */
internal fun <I> Route.serverWebSocketIn(
    path: String,
    serializers: InSerializers<I>,
    handler: suspend (ApplicationCall, ReceiveChannel<I>) -> Unit,
) = serverWebSocket(path, serializers, incoming = true, outgoing = false) { call, channels -> handler(call, channels.incoming) }

/**
 * A WebSocket endpoint at [path] that only sends: each message [handler] sends is one text frame.
 * The handler is cancelled when the client goes away; the socket closes once it returns.
 */
internal fun <O> Route.serverWebSocketOut(
    path: String,
    serializers: OutSerializers<O>,
    handler: suspend (ApplicationCall, SendChannel<O>) -> Unit,
) = serverWebSocket(path, serializers, incoming = false, outgoing = true) { call, channels -> handler(call, channels.outgoing) }

/**
 * A WebSocket endpoint at [path] that receives and sends; as with [serverWebSocketOut], the handler is
 * cancelled when the client goes away, since nothing can be sent to it after that.
 */
internal fun <I, O> Route.serverWebSocketInOut(
    path: String,
    serializers: InOutSerializers<I, O>,
    handler: suspend (ApplicationCall, ReceiveChannel<I>, SendChannel<O>) -> Unit,
) = serverWebSocket(path, serializers, incoming = true, outgoing = true) { call, channels ->
    handler(call, channels.incoming, channels.outgoing)
}

private fun <I, O> Route.serverWebSocket(
    path: String,
    serializers: Serializers<I, O>,
    incoming: Boolean,
    outgoing: Boolean,
    handler: suspend (ApplicationCall, ServerChannels<I, O>) -> Unit,
) {
    webSocket(path) {
        val session = this
        val incomingMessages = Channel<I>()
        val outgoingMessages = Channel<O>()
        coroutineScope {
            // Frames are read even for a send-only endpoint, which is how a client's leaving is seen.
            val reader = launch {
                try {
                    processIncoming(session, serializers, incomingMessages)
                    incomingMessages.close()
                } catch (t: Throwable) {
                    incomingMessages.close(t)
                }
            }
            val writer = launch { processOutgoing(outgoingMessages, serializers, session.outgoing) }
            val handlerJob = launch {
                handler(call, ServerChannels(incomingMessages.takeIf { incoming }, outgoingMessages.takeIf { outgoing }))
            }
            if (outgoing) reader.invokeOnCompletion { handlerJob.cancel() }
            handlerJob.join()
            // Closed after the join, not in the handler's job: a job cancelled before it starts runs none of it.
            outgoingMessages.close()
            writer.join()
            reader.cancel()
        }
        close(CloseReason(CloseReason.Codes.NORMAL, ""))
    }
}
