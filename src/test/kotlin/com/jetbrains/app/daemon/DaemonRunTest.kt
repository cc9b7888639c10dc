/*
 * Starts one daemon in run mode on a fresh home for the whole class, then drives it over its
 * client through HTTP and WebSocket endpoints. The per-class lifecycle lets the field initialisers
 * start the process once and wait for its first status, so every test shares that daemon, and stop
 * closes the home after all tests. Checks cover version reporting, single-instance exit, logger
 * levels, how exceptions map to status codes, cancellation of dropped requests, and the WebSocket
 * endpoints. The shutdown test uses its own home, so ending its daemon leaves the shared one
 * running.
 */
package com.jetbrains.app.daemon

import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.tool.version.Version
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The bundle's `run` mode on a temporary home, and its system and test APIs over the socket. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DaemonRunTest {
  /**
   * Initialisers run in order: the home, then the process, then a wait for its first status. Tests
   * therefore start against a daemon that answers.
   */
  private val home = DaemonHome()
  private val daemon = home.start(bundleExecutable, "run")
  /**
   * The status JSON is kept for the version test's checks.
   */
  private val status = home.awaitStatus()

  @AfterAll
  fun stop() = home.close()

  private fun postJson(path: String, body: String) = runBlocking {
    home.client.post(path) {
      contentType(ContentType.Application.Json)
      setBody(body)
    }
  }

  /**
   * Pairs the status with the body so one assertEquals can compare both, as the hello check does.
   */
  private fun get(path: String) = runBlocking { home.client.get(path).let { it.status to it.bodyAsText() } }

  @Test
  fun `version mode prints the version that the status reports`() {
    // --version starts a separate, short-lived process whose stdout must parse as the same version
    // the running daemon reports.
    val result = home.run(bundleExecutable, "--version")
    assertEquals(0, result.exitCode)
    assertEquals(DaemonVersion.CURRENT, Version.parseOrNull(result.stdout))
    assertTrue(status.contains("\"version\":\"${DaemonVersion.CURRENT_STRING}\"") && status.contains("\"pid\":${daemon.pid()}"), status)
    // The process token is pid:boot_id:starttime.
    assertTrue(Regex("\"processToken\":\"${daemon.pid()}:[0-9a-f-]+:\\d+\"").containsMatchIn(status), status)
  }

  @Test
  fun `a second run exits as secondary instance`() {
    // The shared daemon still holds this home, so a second run on it must exit with the
    // secondary-instance code.
    assertEquals(DaemonExitCode.Main.SECONDARY_INSTANCE.code, home.run(bundleExecutable, "run").exitCode)
  }

  @Test
  fun `logger levels read back what was posted`() {
    // ROOT and a named logger are set in one request, and both must read back exactly as posted.
    assertEquals(HttpStatusCode.OK, postJson("/system/logger/levels", """{"levels":{"ROOT":"DEBUG","storage":"TRACE"}}""").status)
    val (_, levels) = get("/system/logger/levels")
    assertTrue(levels.contains("\"ROOT\":\"DEBUG\"") && levels.contains("\"storage\":\"TRACE\""), levels)
  }

  @Test
  fun `errors map to status codes`() {
    assertEquals(HttpStatusCode.OK to "Hello, World", get("/test/hello"))
    // IllegalArgumentException maps to 400 and IllegalStateException to 500. An unknown class name
    // or a missing parameter also gives 400.
    assertEquals(HttpStatusCode.BadRequest, get("/test/exceptions?exceptionClass=IllegalArgumentException").first)
    assertEquals(HttpStatusCode.InternalServerError, get("/test/exceptions?exceptionClass=IllegalStateException").first)
    assertEquals(HttpStatusCode.BadRequest, get("/test/exceptions?exceptionClass=Other").first)
    assertEquals(HttpStatusCode.BadRequest, get("/test/exceptions").first)
    assertEquals(HttpStatusCode.OK, postJson("/test/log", """{"loggerName":"test","level":"INFO","message":"hi"}""").status)
    runBlocking {
      val waiting = async { home.client.post("/test/await-cancellation").status }
      // cancel-await reaches only a waiter that is already there: it is asked until the waiter answers.
      while (!waiting.isCompleted) {
        home.client.post("/test/cancel-await")
        delay(100)
      }
      // The waiter that was cancelled answers 409 Conflict.
      assertEquals(HttpStatusCode.Conflict, waiting.await())
    }
  }

  @Test
  fun `a request that the client drops cancels its handler`() = runBlocking<Unit> {
    // Launched and not awaited, because this request hangs until its handler is cancelled.
    val dropped = launch { home.client.post("/test/await-close") }
    // Answers once the hanging handler is in place, so the cancel below hits a running request.
    assertEquals(HttpStatusCode.OK, home.client.post("/test/await-close-published").status)
    // Cancelling the coroutine drops the connection. The daemon must then cancel the handler,
    // which await-close-cancelled confirms within ten seconds.
    dropped.cancel()
    assertEquals(HttpStatusCode.OK, withTimeout(10.seconds) { home.client.post("/test/await-close-cancelled").status })
  }

  @Test
  fun `echo and status WebSockets answer`() = runBlocking<Unit> {
    home.client.webSocket("/test/server-status") {
      // server-status sends connected, then running, then closes normally on its own.
      assertEquals("""{"type":"connected","version":"${DaemonVersion.CURRENT_STRING}","pid":${daemon.pid()}}""", (incoming.receive() as Frame.Text).readText())
      assertEquals("""{"type":"status","status":"running"}""", (incoming.receive() as Frame.Text).readText())
      assertEquals(CloseReason.Codes.NORMAL, closeReason.await()?.knownReason)
    }
    home.client.webSocket("/test/client-status") {
      // This socket is closed right after the one message, so the daemon's reaction is checked on
      // its stdout instead.
      send(Frame.Text("""{"type":"connected","clientId":"test"}"""))
    }
    // The daemon prints each client status it receives, and nothing else, on its stdout.
    val printed = CompletableFuture.supplyAsync { daemon.inputReader().readLine() }
    // readLine blocks, so it runs on another thread, letting the 30-second bound fail the test
    // instead of hanging it.
    assertEquals("Received client status: ClientConnected(clientId=test)", printed.get(30, TimeUnit.SECONDS))
    home.client.webSocket("ws://localhost/test/status") {
      assertEquals("""{"type":"connected","version":"${DaemonVersion.CURRENT_STRING}","pid":${daemon.pid()}}""", (incoming.receive() as Frame.Text).readText())
      send(Frame.Text("""{"type":"status","status":"ok"}"""))
      // The status endpoint echoes a received status back prefixed with "acknowledged: ".
      assertEquals("""{"type":"status","status":"acknowledged: ok"}""", (incoming.receive() as Frame.Text).readText())
    }
    home.client.webSocket("ws://localhost/system/echo") {
      send(Frame.Text("""{"message":"ping"}"""))
      // The echo endpoint returns the frame's text unchanged.
      assertEquals("""{"message":"ping"}""", (incoming.receive() as Frame.Text).readText())
    }
  }

  @Test
  fun `shutdown-server ends the daemon, which keeps the discovered app`() {
    // A separate home and daemon, so shutting this one down leaves the shared daemon running.
    DaemonHome().use {
      val process = it.start(bundleExecutable, "run")
      it.awaitStatus()
      runBlocking {
        // Registers an app with a pid, though only installDirectory is expected back after the
        // restart.
        val discovered = it.client.post("/app/discover") {
          contentType(ContentType.Application.Json)
          setBody("""{"installDirectory":"/opt/kept","pid":4242}""")
        }
        assertEquals(HttpStatusCode.OK, discovered.status)
        assertEquals(HttpStatusCode.OK, it.client.post("/test/shutdown-server").status)
      }
      // The shutdown request must end the process within 30 seconds with the success code;
      // otherwise waitFor returns false.
      assertTrue(process.waitFor(30, TimeUnit.SECONDS))
      assertEquals(DaemonExitCode.SUCCESS.code, process.exitValue())
      // A new daemon on the same home must still report the app discovered before the shutdown.
      it.start(bundleExecutable, "run")
      it.awaitStatus()
      assertEquals("""{"installDirectory":"/opt/kept"}""", runBlocking { it.client.get("/test/app/discovered").bodyAsText() })
    }
  }
}
