/*
 * Keeps one WebSocketPromptHandler per connection handle in a concurrent map. create adds the
 * handler, get fetches it and remove drops it, so get throws until create has run for that handle.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry managing WebSocketPromptHandler instances per connection.
 */
class WebSocketPromptHandlerRegistry {
    private val promptHandlers = ConcurrentHashMap<String, WebSocketPromptHandler>()

    fun create(connectionHandle: String, scope: CoroutineScope): WebSocketPromptHandler {
        // A second create for the same handle returns the existing handler rather than a new one.
        return promptHandlers.computeIfAbsent(connectionHandle) {
            WebSocketPromptHandler()
        }
    }

    fun get(connectionHandle: String): WebSocketPromptHandler {
        return checkNotNull(promptHandlers[connectionHandle]) {
            "WebSocketPromptHandler not found for connection handle: $connectionHandle"
        }
    }

    fun remove(connectionHandle: String) {
        promptHandlers.remove(connectionHandle)
    }
}
