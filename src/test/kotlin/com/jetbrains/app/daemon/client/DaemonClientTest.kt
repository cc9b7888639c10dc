/*
 * Drives the daemon client against a real daemon launcher, with a fresh DaemonHome per test, and
 * checks which launch sources it tries and what it ends up connected to. withClient builds a
 * DaemonClientImpl with a copying extractor and the shared Recorder. It waits up to two minutes
 * for a connection, runs the test body, then closes the client and kills every daemon the Recorder
 * saw it connect to. JUnit makes a new instance for each test, so the Recorder and the extractions
 * counter hold only what the client did in that test. The last test instead goes through
 * DaemonClient.daemonClient, with user.home redirected and launchers that always fail.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.DaemonHome
import com.jetbrains.app.daemon.client.DaemonConnectionResult.NonZeroExitCode
import com.jetbrains.app.daemon.client.DaemonConnectionResult.Success
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource.BUNDLED
import com.jetbrains.app.daemon.client.DaemonEventReporter.LaunchSource.CURRENT_INSTALLED
import com.jetbrains.app.daemon.client.impl.DaemonClientImpl
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createParentDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** The client against the daemon that the build made, each test in its own [DaemonHome]. */
class DaemonClientTest {
    /** What the client reported: each attempt's source and result, and connects and disconnects by pid. */
    private class Recorder : DaemonEventReporter {
        /**
         * Thread-safe lists, since the client reports from its own scope on Dispatchers.IO while
         * the test thread reads them.
         */
        val attempts = CopyOnWriteArrayList<Pair<LaunchSource, DaemonConnectionResult>>()
        val events = CopyOnWriteArrayList<String>()

        /**
         * Keeps only the source and the result of each attempt; the iteration, timing and
         * sub-attempt arguments are dropped.
         */
        override fun reportConnectionAttempt(iteration: Int, iterationId: Uuid, attempt: Int, source: LaunchSource, subAttempt: Int,
            beforeAttemptDuration: Duration, attemptDuration: Duration, elapsedSinceIterationStart: Duration, result: DaemonConnectionResult) {
            attempts += source to result
        }

        /**
         * Stored as text carrying the pid, so withClient can parse the pids back and tests can
         * compare the whole sequence at once.
         */
        override fun reportConnected(iteration: Int, iterationId: Uuid, downtime: Duration, attempts: Int, connectedTo: DaemonProcessInfo) {
            events += "connected ${connectedTo.pid}"
        }

        override fun reportDisconnected(iteration: Int, iterationId: Uuid, uptime: Duration, disconnectedFrom: DaemonProcessInfo) {
            events += "disconnected ${disconnectedFrom.pid}"
        }
    }

    private val recorder = Recorder()
    /**
     * Counts extractTo calls: starting from nothing expects one, while an installed daemon that is
     * already running expects none.
     */
    private var extractions = 0

    /** A connected client of [home]'s daemon; the extractor copies the bundle where the launcher's user reads it. */
    private fun withClient(home: DaemonHome, block: suspend (DaemonClient) -> Unit) = runBlocking {
        val extractor = object : DaemonExtractor {
            override suspend fun extractTo(target: Path) {
                extractions++
                val bundle = home.executable.parent
                // The paths are passed as $1 and $2 after a dummy $0, so they are never spliced
                // into the script text; chown --reference gives the copy the bundle's owner, and
                // check turns a non-zero exit into an IllegalStateException from extractTo.
                check(ProcessBuilder("sh", "-c", "cp -a \"$1\"/. \"$2\" && chown -R --reference=\"$1\" \"$2\"", "sh", "$bundle", "$target").start().waitFor() == 0)
            }
        }
        val client = DaemonClientImpl(CoroutineScope(Dispatchers.IO), Logger.tag("client-test"), false, extractor, listOf(recorder),
            home.installedExecutable, home.environment)
        try {
            // Fails with a timeout if no connection comes within 120 seconds; the finally block
            // still runs the cleanup.
            withTimeout(120.seconds) { client.awaitConnected() }
            block(client)
        } finally {
            // The client is closed first, then every pid from a "connected N" event is killed and
            // awaited: "connected 42" yields 42, while "disconnected 42" keeps its text after
            // removePrefix, parses to null and is skipped.
            client.close()
            // The daemons that the client connected to; the home ends those that the test started itself.
            recorder.events.mapNotNull { it.removePrefix("connected ").toLongOrNull() }
                .forEach { pid -> ProcessHandle.of(pid).ifPresent { it.destroyForcibly(); it.onExit().get() } }
        }
    }

    /**
     * Throws ClassCastException unless the client is connected at that moment, which doubles as an
     * assertion.
     */
    private val DaemonClient.info get() = (connectionState.value as DaemonConnectionState.Connected).info

    @Test
    fun `a client starts the daemon from nothing and reaches it`() = DaemonHome(asUser = true).use { home ->
        withClient(home) { client ->
            assertEquals(1, extractions)
            // single() also asserts that exactly one attempt was made.
            val (source, result) = recorder.attempts.single()
            assertEquals(BUNDLED, source)
            assertEquals(client.info, (result as Success).processInfo)
            assertEquals(BuildInfo.VERSION, client.info.version)
            // The daemon's own /status answer must name the pid that the client thinks it is
            // connected to.
            assertTrue(client.apiHttpClient.get("/status").bodyAsText().contains("\"pid\":${client.info.pid}"))
        }
    }

    @Test
    fun `a client connects to the installed daemon that runs`() = DaemonHome(asUser = true).use { home ->
        val running = Json.decodeFromString<DaemonLauncherOutput>(home.run(home.executable).stdout)
        // The launcher was run by hand and its JSON output parsed above; waiting here for the
        // daemon to answer means the client finds it already running.
        home.awaitStatus()
        withClient(home) { client ->
            assertEquals(0, extractions)
            val (source, result) = recorder.attempts.single()
            assertEquals(CURRENT_INSTALLED, source)
            // The attempt through the installed launcher asks for the client's own build version.
            assertTrue((result as Success).launchResult.command.endsWith("--require-version ${BuildInfo.VERSION}"))
            assertEquals(running.pid, client.info.pid)
            assertEquals(running.socketPath, client.info.socketPath)
        }
    }

    @Test
    fun `a client stays connected while the daemon answers, and a daemon that goes away is started again`() = DaemonHome(asUser = true).use { home ->
        withClient(home) { client ->
            val first = client.info.pid
            // The watch asks the daemon each second: the connection holds across those rounds.
            assertNull(withTimeoutOrNull(3.seconds) { client.connectionState.first { it !is DaemonConnectionState.Connected } })
            // get() throws if the first daemon has already gone.
            ProcessHandle.of(first).get().destroyForcibly()
            val again = withTimeout(120.seconds) {
                // Asks for a different pid, so the old Connected value that the state flow still
                // holds cannot satisfy the wait.
                client.connectionState.first { it is DaemonConnectionState.Connected && it.info.pid != first }
            }
            assertNotEquals(first, (again as DaemonConnectionState.Connected).info.pid)
            // Exactly one disconnect and one reconnect, in this order.
            assertEquals(listOf("connected $first", "disconnected $first", "connected ${again.info.pid}"), recorder.events)
            // The first start came from the bundle; the restart went through the installed
            // launcher.
            assertEquals(listOf(BUNDLED, CURRENT_INSTALLED), recorder.attempts.map { it.first })
        }
    }

    /** Through [DaemonClient.daemonClient] itself: `user.home` points [DaemonPaths] at a temporary folder. */
    @OptIn(ExperimentalPathApi::class)
    @Test
    fun `launchers that keep failing give NonZeroExitCode each attempt, then daemonClient throws`() = runBlocking {
        // Skipped when XDG_DATA_HOME is set, since the test counts on user.home alone to place
        // DaemonPaths under the temporary folder.
        assumeTrue(System.getenv("XDG_DATA_HOME") == null)
        val home = createTempDirectory("jetbrainsd-client-test")
        val userHome = System.getProperty("user.home")
        // A JVM-wide property, restored in the finally block even if an assertion fails.
        System.setProperty("user.home", home.toString())
        // Writes a shell script that exits with the code's number, creates the parent folders
        // first and makes the script executable; apply returns the same path.
        fun Path.failingLauncher(code: DaemonExitCode) = apply {
            createParentDirectories().writeText("#!/bin/sh\nexit ${code.code}\n")
            setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
        }
        try {
            // The installed launcher always refuses as too old.
            DaemonPaths.currentDaemonExecutable.failingLauncher(DaemonExitCode.Launcher.TOO_OLD)
            val extractor = object : DaemonExtractor {
                override suspend fun extractTo(target: Path) {
                    // Every extraction leaves a bundled launcher that always fails to launch.
                    target.resolve("jetbrainsd").failingLauncher(DaemonExitCode.Launcher.LAUNCH_MAIN_FAILURE)
                }
            }
            assertFailsWith<IllegalStateException> {
                // With both launchers failing every time, daemonClient gives up by throwing
                // IllegalStateException.
                DaemonClient.daemonClient(eventReporters = listOf(recorder), extractor = extractor)
            }
            val tooOld = DaemonExitCode.Launcher.TOO_OLD
            val launchFailure = DaemonExitCode.Launcher.LAUNCH_MAIN_FAILURE
            // Three rounds, each trying the installed launcher and then the bundled one: List(3)
            // of the two pairs, flattened, gives six attempts, CURRENT_INSTALLED to TOO_OLD and
            // then BUNDLED to LAUNCH_MAIN_FAILURE, three times over.
            assertEquals(List(3) { listOf(CURRENT_INSTALLED to tooOld, BUNDLED to launchFailure) }.flatten(),
                recorder.attempts.map { (source, result) -> source to (result as NonZeroExitCode).launchResult.exitCode })
            // No connection was ever made, so there are neither connected nor disconnected events.
            assertEquals(emptyList(), recorder.events)
        } finally {
            System.setProperty("user.home", userHome)
            home.deleteRecursively()
        }
    }
}
