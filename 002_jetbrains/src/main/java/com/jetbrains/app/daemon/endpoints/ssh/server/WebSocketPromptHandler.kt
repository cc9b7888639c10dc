/*
 * Bridges SSH authentication prompts to a websocket client. Each prompt becomes a PromptRequest
 * emitted on a shared flow that the websocket reads through getSshEvents, and the calling
 * coroutine suspends until processResponse completes the deferred stored under the same id.
 * Pending deferreds live in a map guarded by the mutex, so responses, replacing prompts and
 * cleanup never touch it at the same time. Failures and wrong answer kinds fall back to a refusing
 * answer, while error and cancel notices go out on the same flow without waiting for a reply.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptCancel
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.openssh.SshPrompt
import com.jetbrains.app.daemon.openssh.SshPromptAnswer
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WebSocketPromptHandler : SshPromptHandler {
    private val mutex = Mutex()
    /**
     * extraBufferCapacity lets up to BUFFER_SIZE events queue for slow collectors; the flow has no
     * replay, so events emitted while nobody collects are not kept.
     */
    private val outgoingPromptEvents: MutableSharedFlow<PromptEvent> =
        MutableSharedFlow(extraBufferCapacity = BUFFER_SIZE)

    // Stores deferred answers for prompts awaiting a reply from the client
    private val pendingPromptRequests = mutableMapOf<String, CompletableDeferred<PromptAnswer>>()

    // Websocket processes received prompt responses
    suspend fun processResponse(response: PromptResponse) {
        mutex.withLock {
            // A response with an unknown id, or for a prompt already finished, is ignored;
            // completing an already completed deferred has no effect.
            pendingPromptRequests[response.promptId]?.complete(response.answer)
        }
    }

    // Websocket sends outgoing prompt events
    fun getSshEvents(): Flow<PromptEvent> = outgoingPromptEvents

    private suspend fun handlePromptRequest(sessionId: String, prompt: SshPrompt): PromptAnswer {
        // For SSH prompts the session id doubles as the prompt id, so only one prompt per session
        // can be pending at a time.
        return handlePromptRequest(sessionId, prompt.toApi(sessionId))
    }

    private suspend fun handlePromptRequest(promptId: String, prompt: PromptRequest): PromptAnswer {
        // Send message to the websocket
        val deferredAnswer = CompletableDeferred<PromptAnswer>()
        try {
            // A newer prompt with the same id replaces and cancels the previous one
            mutex.withLock {
                // put returns the previous deferred for this id; cancelling it makes that caller's
                // await throw, and its handle method then returns its refusing answer.
                pendingPromptRequests.put(promptId, deferredAnswer)?.cancel()
            }
            outgoingPromptEvents.emit(PromptEvent.PromptRequestEvent(prompt))

            // processResponse will answer this deferred
            return deferredAnswer.await()
        } finally {
            // NonCancellable lets the mutex be taken even after this coroutine was cancelled while
            // awaiting, so the entry is still removed.
            withContext(NonCancellable) {
                mutex.withLock {
                    // The two-argument remove deletes the entry only if it still holds this
                    // deferred, so a newer prompt that replaced it stays pending.
                    pendingPromptRequests.remove(promptId, deferredAnswer)
                }
            }
        }
    }

    override suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth {
        return try {
            val response = handlePromptRequest(sessionId, prompt)

            response.toDomainAuth()
                ?: error("Websocket client returned wrong type of answer for prompt ${prompt::class.java.simpleName}: ${response::class.java.simpleName}")
        } catch (e: Exception) {
            // Every exception, including cancellation of the wait or replacement by a newer
            // prompt, ends as Cancel instead of propagating.
            SshPromptAnswer.Auth.Cancel
        }
    }

    override suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth {
        return try {
            val response = handlePromptRequest(sessionId, prompt)

            response.toDomainAuth()
                ?: error("Websocket client returned wrong type of answer for prompt ${prompt::class.java.simpleName}: ${response::class.java.simpleName}")
        } catch (e: Exception) {
            SshPromptAnswer.Auth.Cancel
        }
    }

    override suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint {
        return try {
            val response = handlePromptRequest(sessionId, prompt)

            response.toDomainFingerprint() ?: error("Websocket client returned wrong type of answer for prompt ${prompt::class.java.simpleName}: ${response::class.java.simpleName}")
        } catch (e: Exception) {
            // Any failure rejects the host fingerprint with NO.
            SshPromptAnswer.Fingerprint.NO
        }
    }

    override suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean {
        return try {
            // A fresh random id keeps concurrent ssh-add prompts from replacing one another,
            // unlike the session-keyed prompts.
            val promptId = UUID.randomUUID().toString()
            val prompt = PromptRequest.SshAddPrompt(keyPath, promptId)
            val response = handlePromptRequest(promptId, prompt)

            response.toDomainSshAdd()
                ?: error("Websocket client returned wrong type of answer for prompt ${prompt::class.java.simpleName}: ${response::class.java.simpleName}")
        } catch (e: Exception) {
            // Any failure or wrong answer kind means the key is not added to the agent.
            false
        }
    }

    /**
     * Sends the failure as a one-way notice; no entry is stored, so no answer is awaited.
     */
    override suspend fun notifyAddKeyToAgentFailed(keyPath: String, error: String) {
        outgoingPromptEvents.emit(
            PromptEvent.PromptErrorEvent(
                PromptError.SshAddError(
                    keyPath,
                    error,
                ),
            ),
        )
    }

    override suspend fun reportError(sessionId: String, error: String) {
        outgoingPromptEvents.emit(
            PromptEvent.PromptErrorEvent(
                PromptError.AuthError(
                    error,
                    sessionId,
                ),
            ),
        )
    }

    override suspend fun onAuthSessionClose(sessionId: String) {
        // Tells the client this session's prompts are over; pending deferreds in the map are left
        // as they are.
        outgoingPromptEvents.emit(PromptEvent.PromptCancelEvent(PromptCancel(sessionId)))
    }
}

/**
 * File-private, so it does not clash with the BUFFER_SIZE in SshProcessTracker.kt.
 */
private const val BUFFER_SIZE = 100
