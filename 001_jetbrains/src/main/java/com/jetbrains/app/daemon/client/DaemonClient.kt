package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.client.impl.DaemonClientImpl
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import io.ktor.client.HttpClient
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Client for communicating with the daemon.
 *
 * ## Usage Example
 *
 * ```kotlin
 * val client = DaemonClient.daemonClient(
 *     extractor = extractor
 * )
 * client.close()
 * ```
 */
public interface DaemonClient : AutoCloseable {
    public companion object {
        /**
         * Creates a client and suspends until it is connected.
         * If connecting fails, the client is closed and the error is rethrown.
         */
        public suspend fun daemonClient(
            logger: Logger = Logger.tag("DaemonClient"),
            jvmDebug: Boolean = false,
            eventReporters: List<DaemonEventReporter> = emptyList(),
            extractor: DaemonExtractor
        ): DaemonClient {
            // Created in GlobalScope, so it is not tied to the caller's coroutine scope.
            val client = DaemonClientImpl(GlobalScope, logger, jvmDebug, extractor, eventReporters, null, null)
            try {
                // Catching Throwable includes cancellation, so a cancelled wait still closes the
                // client.
                client.awaitConnected()
                return client
            } catch (t: Throwable) {
                // use closes the client and then rethrows t; an error from close is attached to t
                // as suppressed and does not replace it.
                client.use { throw t }
            }
        }
    }

    public val connectionState: StateFlow<DaemonConnectionState>

    public suspend fun awaitConnected()

    @Throws(IOException::class)
    public override fun close()

    public val apiHttpClient: HttpClient

}
