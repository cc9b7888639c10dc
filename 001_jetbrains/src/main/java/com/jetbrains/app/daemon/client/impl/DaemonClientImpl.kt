package com.jetbrains.app.daemon.client.impl

import com.jetbrains.app.daemon.client.BuildInfo
import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.daemon.client.DaemonLaunchResult
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.checkDaemonRespondingAt
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.warn
import com.jetbrains.libraries.ex.serialization.json.extractor as json
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.websocket.WebSockets
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.isExecutable
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.future.asDeferred
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Starts and reaches the daemon: each attempt runs the installed daemon's launcher with
 * `--require-version` [BuildInfo.VERSION], then, when that does not connect, the bundled launcher that
 * [extractor] writes, and reads the launcher's exit code and JSON line. While connected it watches the
 * daemon, and when the daemon goes away it connects again.
 *
 * @param installedExecutable the installed daemon's executable; null: [DaemonPaths.currentDaemonExecutable]
 * @param launcherEnvironment variables set for the launcher beside this process's own; null: none
 */
internal class DaemonClientImpl(
    scope: CoroutineScope,
    private val logger: Logger,
    private val jvmDebug: Boolean,
    private val extractor: DaemonExtractor,
    private val eventReporters: List<DaemonEventReporter>,
    private val installedExecutable: Path?,
    private val launcherEnvironment: Map<String, String>?
) : DaemonClient {
    private val state = MutableStateFlow<DaemonConnectionState>(DaemonConnectionState.Disconnected)

    /** The socket of the daemon last launched; requests of [apiHttpClient] go there. */
    @Volatile
    private var socketPath: String? = null

    public override val connectionState: StateFlow<DaemonConnectionState> = state.asStateFlow()

    public override val apiHttpClient: HttpClient = HttpClient(CIO) {
        install(WebSockets)
        defaultRequest { unixSocket(socketPath ?: DaemonSocket.socketPath) }
    }

    /** Never completes normally: it fails when the attempts run out, and is cancelled by [close]. */
    private val connection: Deferred<Nothing> = scope.async(Dispatchers.IO) { connectAndWatch() }

    public override suspend fun awaitConnected() {
        val connected = merge(state, flow<DaemonConnectionState?> { connection.join(); emit(null) })
            .first { it == null || it is DaemonConnectionState.Connected }
        if (connected == null) {
            // Rethrows why the client stopped connecting.
            connection.await()
        }
    }

    public override fun close() {
        connection.cancel()
        apiHttpClient.close()
    }

    private suspend fun connectAndWatch(): Nothing {
        eventReporters.forEach { it.onDaemonClientStarted(BuildInfo.VERSION) }
        var downSince = TimeSource.Monotonic.markNow()
        var iteration = 0
        while (true) {
            iteration++
            val iterationId = Uuid.random()
            val (info, attempts) = connect(iteration, iterationId)
            logger.info("Connected to the daemon $info")
            // Reported before the state changes, so whoever sees the state sees the report done.
            eventReporters.forEach { it.reportConnected(iteration, iterationId, downSince.elapsedNow(), attempts, info) }
            state.value = DaemonConnectionState.Connected(info)
            val upSince = TimeSource.Monotonic.markNow()
            try {
                awaitGone(info)
            } finally {
                logger.info("Disconnected from the daemon $info")
                eventReporters.forEach { it.reportDisconnected(iteration, iterationId, upSince.elapsedNow(), info) }
                state.value = DaemonConnectionState.Disconnected
            }
            downSince = TimeSource.Monotonic.markNow()
        }
    }

    /** The daemon connected to, and the number of the attempt that connected. */
    private suspend fun connect(iteration: Int, iterationId: Uuid): Pair<DaemonProcessInfo, Int> {
        val iterationStart = TimeSource.Monotonic.markNow()
        var last: DaemonConnectionResult.Retry? = null
        for (attempt in 1..MAX_ATTEMPTS) {
            if (attempt > 1) {
                delay(RETRY_DELAY)
            }
            val installed = installedExecutable ?: DaemonPaths.currentDaemonExecutable
            val sources = listOfNotNull(LaunchSource.CURRENT_INSTALLED.takeIf { installed.isExecutable() }, LaunchSource.BUNDLED)
            for ((index, source) in sources.withIndex()) {
                val start = TimeSource.Monotonic.markNow()
                var launchStart = start
                val result = try {
                    attempt(source, installed) { launchStart = TimeSource.Monotonic.markNow() }
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    DaemonConnectionResult.Failure(bestEffortVersion(source), t)
                }
                eventReporters.forEach {
                    it.reportConnectionAttempt(iteration, iterationId, attempt, source, index + 1, launchStart - start,
                        launchStart.elapsedNow(), iterationStart.elapsedNow(), result)
                }
                when (result) {
                    is DaemonConnectionResult.Success -> return result.processInfo to attempt
                    is DaemonConnectionResult.Retry -> {
                        logger.warn("Daemon connection attempt $attempt from $source: ${result.descriptor}")
                        last = result
                    }
                }
            }
        }
        throw IllegalStateException("Cannot connect to the daemon in $MAX_ATTEMPTS attempts: ${last?.descriptor}",
            (last as? DaemonConnectionResult.Failure)?.throwable)
    }

    /** Runs the launcher of [source]; [onLaunch] is called once it is ready to run (the bundle extracted). */
    @OptIn(ExperimentalPathApi::class)
    private suspend fun attempt(source: LaunchSource, installed: Path, onLaunch: () -> Unit): DaemonConnectionResult =
        when (source) {
            LaunchSource.CURRENT_INSTALLED -> {
                onLaunch()
                launch(source, listOf(installed.toString(), "--require-version", BuildInfo.VERSION))
            }
            LaunchSource.BUNDLED -> {
                // The bundled launcher installs its bundle, so the extracted copy is not needed after it.
                val target = createTempDirectory("jetbrainsd-bundle")
                try {
                    extractor.extractTo(target)
                    onLaunch()
                    // The extracted bundle has the installed one's layout (on macOS the executable is in Contents/MacOS).
                    val executable = DaemonPaths.currentBundleDirectory.relativize(DaemonPaths.currentDaemonExecutable)
                    launch(source, listOf(target.resolve(executable).toString()))
                } finally {
                    target.deleteRecursively()
                }
            }
        }

    private suspend fun launch(source: LaunchSource, command: List<String>): DaemonConnectionResult {
        val launchResult = runLauncher(command)
        if (launchResult.exitCode != DaemonExitCode.SUCCESS) {
            return DaemonConnectionResult.NonZeroExitCode(bestEffortVersion(source), launchResult)
        }
        val output = json.decodeFromString(DaemonLauncherOutput.serializer(), launchResult.stdout.last { it.isNotBlank() })
        val info = DaemonProcessInfo(output.pid, output.processToken, output.version, output.socketPath)
        return if (isResponding(info)) {
            DaemonConnectionResult.Success(launchResult, info)
        } else {
            DaemonConnectionResult.Unresponsive(info.version, launchResult)
        }
    }

    private suspend fun runLauncher(command: List<String>): DaemonLaunchResult = coroutineScope {
        logger.info("Launching the daemon: ${command.joinToString(" ")}")
        val process = ProcessBuilder(command).apply {
            launcherEnvironment?.let { environment().putAll(it) }
            if (jvmDebug) {
                environment()["JETBRAINSD_DEBUG_PORT"] = "0"
            }
        }.start()
        try {
            val stdout = async(Dispatchers.IO) { process.inputStream.bufferedReader().readLines() }
            val stderr = async(Dispatchers.IO) { process.errorStream.bufferedReader().readLines() }
            val exitCode = DaemonExitCode(process.onExit().await().exitValue())
            DaemonLaunchResult(command.joinToString(" "), exitCode, stdout.await(), stderr.await())
        } finally {
            // Ends a launcher that is still running when the attempt is cancelled.
            process.destroy()
        }
    }

    /** Whether the daemon of [info] answers `/status` at its socket, which [apiHttpClient] then uses. */
    private suspend fun isResponding(info: DaemonProcessInfo): Boolean {
        socketPath = info.socketPath
        val status = withTimeoutOrNull(STATUS_TIMEOUT) { apiHttpClient.checkDaemonRespondingAt(logger, info.socketPath) }
        return status is StatusCheck.Ok && status.pid == info.pid
    }

    /** Returns when the daemon's process exits, or its socket stops answering as that process. */
    private suspend fun awaitGone(info: DaemonProcessInfo) {
        // A Deferred: a timed-out await of the future itself would cancel it, and the next round would fail.
        val exit = ProcessHandle.of(info.pid).map { it.onExit() }.orElseGet { CompletableFuture() }.asDeferred()
        do {
            val exited = withTimeoutOrNull(WATCH_INTERVAL) { exit.await() } != null
        } while (!exited && isResponding(info))
    }

    /** The version of the bundled daemon is this client's; that of the installed one is unknown before it answers. */
    private fun bestEffortVersion(source: LaunchSource): String? =
        if (source == LaunchSource.BUNDLED) BuildInfo.VERSION else null

    private companion object {
        const val MAX_ATTEMPTS = 3
        val RETRY_DELAY = 1.seconds
        val STATUS_TIMEOUT = 2.seconds
        val WATCH_INTERVAL = 1.seconds
    }
}
