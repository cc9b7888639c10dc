/*
 * Exercises the daemon's SSH HTTP and WebSocket API end to end against a local TestSshd. One
 * daemon and one sshd serve the whole class: both start when the single PER_CLASS instance is
 * built, and stop closes them. Each test goes through ssh(), which opens a connection and
 * subscribes to its /ssh/events socket before the test body runs, then cancels the subscription
 * afterwards. Requests go through the typed post helper, and command output is read from the Unix
 * sockets that execute returns. Prompts are answered by sending PromptResponse values back over
 * the events socket. Tests that change shared state, such as host key trust or a daemon restart,
 * restore it or relaunch the daemon.
 */
package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.daemon.DaemonHome
import com.jetbrains.app.daemon.TEST_USER
import com.jetbrains.app.daemon.statusPid
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectionInfo
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SetCommandKeepAliveResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.SshExecutableError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import com.jetbrains.app.daemon.endpoints.test.shared.model.SshCommandRecordResponse
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The SSH API of the installed daemon (running as [TEST_USER]) against a local sshd: ssh runs with
 * the bundle's askpass helper, whose prompts come out on `/ssh/events`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SshApiTest {
  /**
   * Shared by every test, because PER_CLASS builds this instance only once.
   */
  private val sshd = TestSshd()
  private val home = DaemonHome(asUser = true)
  /**
   * Tolerates response fields that the test models do not declare.
   */
  private val json = Json { ignoreUnknownKeys = true }

  init {
    // Starts the daemon when the instance is built, before any test runs.
    launch()
  }

  private fun launch() {
    // The launcher must exit with 0, and awaitStatus then blocks until the daemon answers; the
    // restart test calls this again to bring the daemon back.
    assertEquals(0, home.run(home.executable).exitCode)
    home.awaitStatus()
  }

  @AfterAll
  fun stop() {
    // The daemon is closed before the sshd it may still hold connections to.
    home.close()
    sshd.close()
  }

  /**
   * Only KEY_USER gets the private key; takeIf leaves privateKeyPaths null for any other user, so
   * the password user has to be prompted.
   */
  private fun target(user: String = KEY_USER) = ConnectionInfo(
    host = "127.0.0.1", userName = user, port = sshd.port, sshConfigPath = "${sshd.clientConfig}", shouldUseSystemSshAgent = false,
    privateKeyPaths = listOf("${sshd.userKey}").takeIf { user == KEY_USER },
  )

  /**
   * Encodes the request as JSON and decodes the body as R whatever the HTTP status is, so an error
   * body that does not fit R fails in decoding.
   */
  private suspend inline fun <reified Q, reified R> post(path: String, request: Q): R =
    json.decodeFromString(home.client.post(path) { contentType(ContentType.Application.Json); setBody(json.encodeToString(request)) }.bodyAsText())

  /**
   * The cast fails the test unless the daemon reports a successful connection.
   */
  private suspend fun connect(target: ConnectionInfo): String =
    (post<ConnectRequest, ConnectResponse>("/ssh/connect", ConnectRequest(target)) as ConnectSuccess).connectionHandle

  /**
   * The whole command string is one element of the command list; the cast fails the test on an
   * error response.
   */
  private suspend fun execute(handle: String, command: String, proxy: Boolean = false): ExecuteCommandSuccess =
    post<ExecuteCommandRequest, ExecuteCommandResponse>("/ssh/execute", ExecuteCommandRequest(handle, listOf(command), allocateDynamicProxy = proxy))
      as ExecuteCommandSuccess

  /** Reads a socket to its end. */
  private suspend fun read(socketPath: String) = withContext(Dispatchers.IO) {
    // Runs on Dispatchers.IO because the channel is blocking; it returns only once the daemon
    // closes its end.
    SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).use { it.readText() }
  }

  /** The pid in the command's durable record, none once the run has left the tracker. */
  private suspend fun recordPid(handle: String, processId: String): Long? =
    json.decodeFromString<SshCommandRecordResponse>(
      home.client.get("/test/ssh/command-record?connectionHandle=$handle&processId=$processId").bodyAsText()
    ).pid

  /** The events of a connection, from `/ssh/events`, and the answers to send back there. */
  private inner class Events(scope: CoroutineScope, handle: String) {
    /**
     * Unlimited, so the WebSocket reader never waits on a slow test; it holds prompt events and
     * process events alike, as Any.
     */
    val events = Channel<Any>(Channel.UNLIMITED)
    val answers = Channel<PromptResponse>(Channel.UNLIMITED)
    /**
     * Completed once the WebSocket session is open, which is what ssh() waits for.
     */
    val opened = CompletableDeferred<Unit>()

    init {
      // Runs in the caller's scope, so ssh() ends it by cancelling that scope's children.
      scope.launch {
        home.client.webSocket("/ssh/events/$handle") {
          opened.complete(Unit)
          // A child coroutine forwards each queued answer as a JSON text frame while the loop
          // below reads.
          launch { for (answer in answers) send(Frame.Text(json.encodeToString(answer))) }
          for (frame in incoming) {
            // Every frame is expected to be text; any other kind fails the cast and ends the
            // reader.
            when (val message = json.decodeFromString<SshEventMessage>((frame as Frame.Text).readText())) {
              is SshEventMessage.PromptEventMessage -> events.send(message.event)
              is SshEventMessage.ProcessEventMessage -> events.send(message.event)
            }
          }
        }
      }
    }

    /**
     * Receives until an event is a T and passes accept; events that do not match are dropped for
     * good, so a test has to ask for events in the order they arrive.
     */
    suspend inline fun <reified T> next(crossinline accept: (T) -> Boolean = { true }): T {
      while (true) (events.receive() as? T)?.takeIf { accept(it) }?.let { return it }
    }

    /**
     * Waits for the next prompt request and discards any process events before it.
     */
    suspend fun prompt(): PromptRequest = next<PromptEvent.PromptRequestEvent>().request
  }

  /** Runs [block] with the events of a new connection to [target]; the events socket is open before it starts. */
  private fun ssh(target: ConnectionInfo = target(), block: suspend CoroutineScope.(String, Events) -> Unit) = runBlocking {
    // Puts a 60-second limit on the whole test, connection included.
    withTimeout(60.seconds) {
      val handle = connect(target)
      val events = Events(this, handle)
      // Waiting for the socket to open before the body runs keeps the first events of a command
      // from being lost.
      events.opened.await()
      block(handle, events)
      // Ends the WebSocket reader and the answer forwarder; without this, withTimeout would wait
      // for them until the limit runs out.
      coroutineContext.cancelChildren()
    }
  }

  @Test
  fun `a command runs over ssh with its output and errors on their sockets, and a missing key on the events`() =
    ssh(target().copy(privateKeyPaths = listOf("/nonexistent/key", "${sshd.userKey}"))) { handle, events ->
    val run = execute(handle, "echo out; echo err >&2; exit 3")
    // stderr is drained concurrently while stdout is read to its end.
    val errors = async { read(run.stderrSocketPath) }
    assertEquals("out\n", read(run.stdinStdoutSocketPath))
    assertEquals(SshError.InaccessibleFile("Identity file", "/nonexistent/key", "No such file or directory."),
      events.next<ProcessEvent.ErrorEvent> { it.processId == run.processId }.error)
    // The remote exit status of 3 from the command comes back in ProcessExited.
    assertEquals(3, events.next<ProcessEvent.ProcessExited> { it.processId == run.processId }.exitCode)
    // Checks only that stderr contains the line, so other text on stderr does not fail the test;
    // the full stderr becomes the failure message.
    assertTrue("err\n" in errors.await(), errors.await())
  }

  @Test
  fun `a cancelled password prompt fails the login`() = ssh(target(PASSWORD_USER)) { handle, events ->
    val run = execute(handle, "echo never")
    // The password user has no key, and the client config allows a single password prompt.
    val prompt = events.prompt() as PromptRequest.PasswordPrompt
    assertEquals("$PASSWORD_USER@127.0.0.1", prompt.host)
    // Answers the prompt with the AuthAnswer text "cancel".
    events.answers.send(PromptResponse(prompt.promptId, PromptAnswer.AuthAnswer("cancel")))
    // The login never succeeds, so stdout closes without any output.
    assertEquals("", read(run.stdinStdoutSocketPath))
    assertEquals(SshError.AuthenticationError, events.next<ProcessEvent.ErrorEvent> { it.processId == run.processId }.error)
    // 255 is ssh's own exit status when it fails.
    assertEquals(255, events.next<ProcessEvent.ProcessExited> { it.processId == run.processId }.exitCode)
  }

  @Test
  fun `an unknown host key is confirmed over the events socket`() {
    // An empty known_hosts file, together with StrictHostKeyChecking ask, makes ssh ask about the
    // host key.
    sshd.trustHostKey(false)
    try {
      ssh { handle, events ->
        val run = execute(handle, "echo trusted")
        val prompt = events.prompt() as PromptRequest.FingerprintPrompt
        // ssh writes a non-default port as [host]:port.
        assertEquals("[127.0.0.1]:${sshd.port}", prompt.host)
        assertTrue(prompt.fingerprint.startsWith("SHA256:"), prompt.fingerprint)
        events.answers.send(PromptResponse(prompt.promptId, PromptAnswer.FingerprintAnswer(true)))
        assertEquals("trusted\n", read(run.stdinStdoutSocketPath))
      }
    } finally {
      // The sshd is shared by the whole class, so trust is restored whatever the outcome.
      sshd.trustHostKey(true)
    }
  }

  @Test
  fun `terminate ends a running command`() = ssh { handle, events ->
    val run = execute(handle, "sleep 60")
    // The first terminate of a live command succeeds.
    assertTrue(post<TerminateCommandRequest, TerminateCommandResponse>("/ssh/terminate", TerminateCommandRequest(handle, run.processId)).success)
    events.next<ProcessEvent.ProcessExited> { it.processId == run.processId }
    // Polls every 100 ms until the durable record has left the tracker.
    while (recordPid(handle, run.processId) != null) delay(100)
    // Once the record has gone, the same terminate reports failure.
    assertTrue(!post<TerminateCommandRequest, TerminateCommandResponse>("/ssh/terminate", TerminateCommandRequest(handle, run.processId)).success)
  }

  @Test
  fun `closeInput ends the input of a running command, which has a SOCKS proxy while it runs`() = ssh { handle, events ->
    val run = execute(handle, "cat", proxy = true)
    // With allocateDynamicProxy, execute returns the SOCKS port on loopback.
    val proxy = InetSocketAddress(InetAddress.getLoopbackAddress(), run.dynamicProxyPort!!)
    // Polls every 100 ms until the proxy port accepts a TCP connection.
    while (runCatching { Socket().use { it.connect(proxy) } }.isFailure) delay(100)
    val output = withContext(Dispatchers.IO) {
      SocketChannel.open(UnixDomainSocketAddress.of(run.stdinStdoutSocketPath)).use { socket ->
        socket.write(ByteBuffer.wrap("typed\n".toByteArray()))
        // Six bytes is the length of "typed\n"; the loop fills exactly that echo, or stops early
        // at end of stream.
        val echo = ByteBuffer.allocate(6)
        while (echo.hasRemaining() && socket.read(echo) >= 0) continue
        // Half-closes the socket so that readText below can still receive the rest of the output.
        socket.shutdownOutput()
        assertTrue(post<CloseInputRequest, CloseInputResponse>("/ssh/closeInput", CloseInputRequest(handle, run.processId)).success)
        // The echo plus whatever is left after closeInput; the test expects nothing more than the
        // echo.
        String(echo.array()) + socket.readText()
      }
    }
    assertEquals("typed\n", output)
    // cat exits with 0 once its input ends.
    assertEquals(0, events.next<ProcessEvent.ProcessExited> { it.processId == run.processId }.exitCode)
  }

  @Test
  fun `a kept-alive command survives a daemon restart and the others are killed`() = ssh { handle, _ ->
    val kept = execute(handle, "sleep 60")
    val dropped = execute(handle, "sleep 61")
    // Only the first command is marked as kept alive; the second keeps the default.
    assertTrue(post<SetCommandKeepAliveRequest, SetCommandKeepAliveResponse>("/ssh/setCommandKeepAlive", SetCommandKeepAliveRequest(handle, kept.processId, true)).success)
    val keptPid = recordPid(handle, kept.processId)!!
    val droppedPid = recordPid(handle, dropped.processId)!!
    // The daemon's pid is read from /status so the test can wait for that process to end.
    val daemonPid = statusPid(home.awaitStatus())!!
    home.client.post("/test/shutdown-server")
    // The daemon answers a while after the request; it saves its storage as it ends.
    ProcessHandle.of(daemonPid).orElse(null)?.onExit()?.await()
    // Relaunching with the same home lets the new daemon load the stored records.
    launch()
    // The kept command has the same pid after the restart.
    assertEquals(keptPid, recordPid(handle, kept.processId))
    // The dropped command's record and its process are both gone.
    assertEquals(null, recordPid(handle, dropped.processId))
    assertTrue(ProcessHandle.of(droppedPid).isEmpty)
    assertTrue(post<TerminateCommandRequest, TerminateCommandResponse>("/ssh/terminate", TerminateCommandRequest(handle, kept.processId)).success)
    // Terminating the kept command through the new daemon ends that process too.
    assertTrue(ProcessHandle.of(keptPid).isEmpty)
  }

  @Test
  fun `an unknown connection and a missing ssh executable are errors`() = ssh(target().copy(sshExecutablePath = "/nonexistent/ssh")) { handle, _ ->
    val error = post<ExecuteCommandRequest, ExecuteCommandResponse>("/ssh/execute", ExecuteCommandRequest(handle, listOf("true"))) as ExecuteCommandError
    assertEquals("/nonexistent/ssh", (error.error as SshExecutableError).path)
    // A raw body with the handle "none", which no connect returned, is rejected with 400.
    val unknown = home.client.post("/ssh/execute") { contentType(ContentType.Application.Json); setBody("""{"connectionHandle":"none","command":["true"]}""") }
    assertEquals(HttpStatusCode.BadRequest, unknown.status)
  }
}
