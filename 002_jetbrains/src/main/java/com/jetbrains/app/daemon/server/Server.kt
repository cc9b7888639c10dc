/*
 * Runs a Ktor CIO server on a Unix domain socket and keeps it running for the life of the process.
 * runServerSuspending starts the server and then restarts it forever. On each run the socket file
 * is limited to owner-only access and then watched: once a minute its modification time is
 * updated, and if the file is gone the server stops so the next iteration can recreate it. Errors
 * while installing plugins and routes surface as ServerConfigurationFailure, and any other error
 * as ServerStartFailure; either one leaves the loop.
 */
package com.jetbrains.app.daemon.server

import com.jetbrains.app.daemon.endpoints.runtime.server.json
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.UnixSocketConnectorBuilder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.HttpRequestLifecycle
import io.ktor.server.plugins.NotFoundException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal val LOG = Logger.tag("server")

private val socketFilePermission: Set<PosixFilePermission> = PosixFilePermissions.fromString("rwx------")

/**
 * Run an embedded HTTP server exposed via a Unix socket.
 *
 * Note: this function starts an infinite loop and won't complete/exit.
 */
suspend fun runServerSuspending(onStarted: () -> Unit, configuration: Routing.() -> Unit): Nothing {
    // Turns off Ktor's JVM shutdown hook for the engine; it is set before any server is created so
    // every restart sees it.
    System.setProperty("io.ktor.server.engine.ShutdownHook", "false")

    // Only this first run receives onStarted, so the caller is notified once; restarts pass an
    // empty callback.
    runServerSuspendingAndClassifyFailures(onStarted, configuration)

    while (true) {
        // Once the server stops because the socket file disappeared, a new server is started.
        runServerSuspendingAndClassifyFailures({}, configuration)
    }
}

private suspend fun runServerSuspendingAndClassifyFailures(onStarted: () -> Unit, configuration: Routing.() -> Unit) {
    try {
        runServerAndWatchSocketFile(onStarted, configuration)
    } catch (failure: ServerConfigurationFailure) {
        throw failure
    } catch (t: Throwable) {
        // Catching Throwable also catches CancellationException, so this rethrows cancellation
        // when the coroutine was cancelled rather than reporting shutdown as a start failure.
        currentCoroutineContext().ensureActive()

        throw ServerStartFailure(t)
    }
}


private suspend fun runServerAndWatchSocketFile(onStarted: () -> Unit, configuration: Routing.() -> Unit) {
    coroutineScope {
        val socketPath = DaemonSocket.socketPath
        val server = server(this, socketPath, configuration)

        // With wait = false the call returns once the engine has started, so the watch loop below
        // can run.
        server.startSuspend(wait = false)

        // Permissions are applied only after start, because the socket file exists only after the
        // connector binds.
        safeSetPermissions(socketPath)

        onStarted()

        val socketFile = File(socketPath)

        while (true) {
            delay(1.minutes)

            // A false result covers both a missing file and a failed update, and either one causes
            // a restart.
            if (!safeUpdateLastModified(socketFile)) {
                LOG.warn("Daemon socket was not present, recreating server")

                // Allows 2000 ms for in-flight calls and forces shutdown at 3000 ms.
                server.stopSuspend(gracePeriodMillis = 2000, timeoutMillis = 3000)
                return@coroutineScope
            }
        }
    }
}

private suspend fun safeSetPermissions(socketPath: String) {
    withContext(Dispatchers.IO) {
        try {
            val path = Paths.get(socketPath)

            Files.setPosixFilePermissions(path, socketFilePermission)
        } catch (ex: UnsupportedOperationException) {
            LOG.debug("POSIX permissions are not supported", ex)
        } catch (ex: Exception) {
            currentCoroutineContext().ensureActive()

            LOG.error("Unable to set daemon socket permissions:", ex)
        }
    }
}

/**
 * Returns true whenever the file exists, even if setLastModified itself reports failure, because
 * its result is ignored.
 */
private suspend fun safeUpdateLastModified(socketFile: File): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            if (socketFile.exists()) {
                socketFile.setLastModified(System.currentTimeMillis())
                true
            } else {
                // No file, it was deleted, so let's shutdown the server and start a new one
                // to recreate the socket.
                false
            }
        } catch (t: Throwable) {
            currentCoroutineContext().ensureActive()

            LOG.error("Unable to update last modified", t)

            false
        }
    }
}

private fun server(
    scope: CoroutineScope,
    socketPath: String,
    configuration: Routing.() -> Unit,
) = scope.embeddedServer(
    CIO,
    UnixSocketConnectorBuilder().apply {
        this.socketPath = socketPath
    },
    watchPaths = emptyList(),
) {
    // Wrapping all installs lets runServerSuspendingAndClassifyFailures rethrow these errors
    // unchanged instead of as ServerStartFailure.
    try {
        install(ContentNegotiation) {
            json(json)
        }

        install(WebSockets) {
            // Sends a WebSocket ping every 5000 ms.
            pingPeriodMillis = 5.seconds.inWholeMilliseconds
        }

        install(StatusPages) {
            exception<Throwable> { call, cause ->
                if (cause is CancellationException) {
                    LOG.debug("${call.request.path()} failed", cause)
                } else {
                    LOG.warn("${call.request.path()} failed", cause)
                }

                // The body is cause.toString(). For example, a failed require() throws
                // IllegalArgumentException and yields 400, a cancelled call yields 409, and
                // unmatched types yield 500.
                call.respondText(
                    cause.toString(),
                    status = when (cause) {
                        is CancellationException -> HttpStatusCode.Conflict
                        is IllegalArgumentException -> HttpStatusCode.BadRequest
                        is NotFoundException -> HttpStatusCode.NotFound
                        else -> HttpStatusCode.InternalServerError
                    }
                )
            }
        }

        install(HttpRequestLifecycle) {
            // Cancels a call's handler when its connection closes, so work stops once the client
            // disconnects.
            cancelCallOnClose = true
        }

        routing(configuration)
    } catch (t: Throwable) {
        throw ServerConfigurationFailure(t)
    }
}
