/*
 * Installs a daemon through the launcher once for the class and sends jetbrains: links through it.
 * The setup registers a fake IDE under this JVM's pid and a fake app under a sleep process's pid;
 * the app's executable is a shell script that appends its first argument to links.txt. A link's
 * delivery shows up in one of three places: a FakeIde launch, a WebSocket frame or a new line in
 * links.txt. Because the daemon and its logs last across tests, log checks compare counts taken
 * before and after each step, never absolute counts.
 */
package com.jetbrains.app.daemon.uri

import com.jetbrains.app.daemon.DaemonHome
import com.jetbrains.app.daemon.TEST_USER
import com.jetbrains.app.daemon.applications.FakeIde
import com.jetbrains.app.daemon.applications.awaitValue
import com.jetbrains.app.daemon.bundleExecutable
import com.jetbrains.app.daemon.openssh.PASSWORD
import com.jetbrains.app.daemon.openssh.PASSWORD_USER
import com.jetbrains.app.daemon.openssh.TestSshd
import com.jetbrains.app.daemon.openssh.readText
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readLines
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.smartlink.SmartLinkService

/**
 * `jetbrains:` links through the installed daemon (started by the launcher): the `handleUri` mode and
 * `/internal/handleUri`, routed to a fake IDE or to a fake app, smart-link outcomes, the scheme's
 * registration with xdg-mime, and `/internal/shutdown`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UriHandlingTest {
  private val home = DaemonHome(asUser = true)
  private val smartLink = SmartLinkService()
  private val ide = FakeIde(home.root, "IU")
  /**
   * This JVM stays alive for the whole class, so the IDE's process remains running.
   */
  private val ideProcess = ProcessHandle.current().pid()
  /**
   * Gives the app a live process for 600 seconds; stop destroys it.
   */
  private val appProcess = ProcessBuilder("sleep", "600").start()
  private val app = home.root.resolve("app").createDirectories()
  private val appLinks = app.resolve("links.txt")

  init {
    app.resolve("jetbrains-toolbox").apply {
      // The escaped dollar sign reaches the shell as $1, so each call appends the link as one line
      // to links.txt.
      writeText("#!/bin/sh\necho \"\$1\" >> '$appLinks'\n")
      setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    }
    home.root.resolve("data/jetbrainsd/data").createDirectories().resolve("config.json")
      .writeText("""{"smartLinkEndpoint":"${smartLink.url}/"}""")
    // The daemon runs as the test user when the tests run as root: it writes to these folders.
    if (System.getProperty("user.name") == "root") ProcessBuilder("chown", "-R", "$TEST_USER:", "${home.root}").start().waitFor()
    // Exit code 0 from the launcher is required before the status wait.
    assertEquals(0, home.run(home.executable).exitCode)
    home.awaitStatus()
    // Both discover bodies use the real pids, which is what lets receivedOverWebSocket address
    // these two processes.
    assertEquals(HttpStatusCode.OK, post("/intellij/discover", """{"installDirectory":"${ide.dir}","pid":$ideProcess,"mode":"Monolith"}"""))
    assertEquals(HttpStatusCode.OK, post("/app/discover", """{"installDirectory":"$app","pid":${appProcess.pid()}}"""))
  }

  @AfterAll
  fun stop() {
    home.close()
    smartLink.close()
    appProcess.destroy()
  }

  private fun post(path: String, body: String) = runBlocking { home.client.post(path) { setBody(body) }.status }

  /**
   * Walks nested objects key by key: a missing key gives null, while a step that is not an object,
   * or a final value that is not a primitive, throws. For example, {"a":{"b":"x"}}.at("a", "b") is
   * "x".
   */
  private fun JsonElement.at(vararg path: String): String? =
    path.fold<String, JsonElement?>(this) { element, name -> element?.jsonObject?.get(name) }?.jsonPrimitive?.content

  private suspend fun postJson(path: String, body: String): JsonElement = Json.parseToJsonElement(home.client.post(path) { setBody(body) }.bodyAsText())

  /**
   * The link is put into the JSON unescaped, so it must contain no quote or backslash.
   */
  private fun handleUri(uri: String) = post("/internal/handleUri", """{"uri":"$uri"}""")

  /**
   * links.txt exists only after the app's script has run once.
   */
  private fun appLinks(): List<String> = if (appLinks.exists()) appLinks.readLines() else emptyList()

  /**
   * Polls until the smart-link service has a confirmation for this attempt_id.
   */
  private fun confirmation(attemptId: String) =
    awaitValue { smartLink.confirmations.find { it["attempt_id"]?.jsonPrimitive?.content == attemptId } }

  /** How many lines of the daemon's logs hold [text]. */
  private fun logged(text: String): Int =
    home.root.resolve("data/jetbrainsd/log").listDirectoryEntries("daemon-*.log").sumOf { log -> log.readLines().count { text in it } }

  /** Waits until the daemon's logs hold [text] once more than [before]. */
  private fun awaitLogged(text: String, before: Int) = awaitValue { Unit.takeIf { logged(text) > before } }

  /** The link that the process [pid] gets over its events WebSocket while it listens there. */
  private fun receivedOverWebSocket(pid: Long, uri: String): String = runBlocking {
    // The counts are taken before connecting, because earlier tests may already have logged the
    // same lines for this pid.
    withTimeout(30.seconds) {
      var url = ""
      val registering = "Registering URL handler sink for process $pid"
      val unregistering = "Unregistering URL handler sink for process $pid"
      val (registered, unregistered) = logged(registering) to logged(unregistering)
      home.client.webSocket("ws://localhost/system/events/handleUri/$pid") {
        awaitLogged(registering, registered) // the daemon registers the socket's process once connected
        assertEquals(HttpStatusCode.OK, handleUri(uri))
        // The first incoming frame must be a text frame; any other frame makes the cast throw.
        url = (incoming.receive() as Frame.Text).readText()
      }
      awaitLogged(unregistering, unregistered) // and forgets it once closed
      url
    }
  }

  @Test
  fun `handleUri opens a tool link in the IDE, the smart link is confirmed, a failed route too, other schemes are refused`() {
    // The attempt_id and attempt_token are removed from the link that the IDE receives and are
    // reported to the smart-link service with outcome acknowledged.
    val result = home.run(home.installedExecutable, "handleUri", "jetbrains://tool/open?tool=IU&attempt_id=a1&attempt_token=t1&project=p")
    assertEquals(0, result.exitCode)
    assertEquals(listOf("jetbrains://tool/open?tool=IU&project=p"), ide.awaitLaunch())
    assertEquals("""{"attempt_id":"a1","attempt_token":"t1","outcome":"acknowledged"}""", confirmation("a1").toString())

    // A link that no tool handles still gets 200; the failure reaches the smart-link service as
    // outcome failed.
    assertEquals(HttpStatusCode.OK, handleUri("jetbrains://tool/open?tool_family=none&attempt_id=a2&attempt_token=t2"))
    assertEquals("failed", confirmation("a2")["outcome"]?.jsonPrimitive?.content)
    // A link with any scheme other than jetbrains: is refused with 400.
    assertEquals(HttpStatusCode.BadRequest, handleUri("https://example.org/"))
  }

  @Test
  fun `a tool link reaches the running IDE that listens on its events WebSocket`() {
    val uri = "jetbrains://tool/open?tool=IU&project=ws"
    assertEquals("""{"url":"$uri"}""", receivedOverWebSocket(ideProcess, uri))
  }

  @Test
  fun `another link reaches the app over its WebSocket, and its executable when it does not listen`() {
    // While the app listens, the link arrives as a {"url":...} frame; once the socket is closed,
    // the next link goes to the app's executable instead.
    assertEquals("""{"url":"jetbrains://other/ws"}""", receivedOverWebSocket(appProcess.pid(), "jetbrains://other/ws"))
    assertEquals(HttpStatusCode.OK, handleUri("jetbrains://other/exec"))
    assertEquals("jetbrains://other/exec", awaitValue { appLinks().find { it.endsWith("/exec") } })
  }

  @Test
  fun `the daemon is the desktop's jetbrains handler, so xdg-open reaches it`() {
    val xdgMime = { home.run(Path.of("/usr/bin/xdg-mime"), "query", "default", "x-scheme-handler/jetbrains").stdout.trim() }
    // Polled, since the scheme registration may finish after the daemon reports its status.
    assertEquals("jetbrainsd.desktop", awaitValue { xdgMime().takeIf { it.isNotEmpty() } })
    // xdg-open looks up scheme handlers only on a display.
    assertEquals(0, home.run(Path.of("/usr/bin/env"), "DISPLAY=:0", "xdg-open", "jetbrains://other/desktop").exitCode)
    assertEquals("jetbrains://other/desktop", awaitValue { appLinks().find { it.endsWith("/desktop") } })
  }

  @Test
  fun `ssh's password prompt goes through askpass, sshAskpass and the events WebSocket, and the answer back to ssh`() = TestSshd().use { sshd ->
    runBlocking {
      withTimeout(60.seconds) {
        // The connect response carries the handle that the events socket and execute use.
        val handle = postJson("/ssh/connect", """{"connectionInfo":{"host":"127.0.0.1","port":${sshd.port},"userName":"$PASSWORD_USER",""" +
          """"sshConfigPath":"${sshd.clientConfig}","shouldUseSystemSshAgent":false}}""").at("connectionHandle")
        val prompts = mutableListOf<String>()
        val listening = CompletableDeferred<Unit>()
        val events = launch {
          home.client.webSocket("/ssh/events/$handle") {
            listening.complete(Unit)
            for (frame in incoming) {
              // Frames without event.request are skipped; each prompt gets the password, keyed by
              // its promptId.
              val request = Json.parseToJsonElement((frame as Frame.Text).readText()).jsonObject["event"]?.jsonObject?.get("request") ?: continue
              prompts += "${request.at("type")}: ${request.at("originalPrompt")}"
              send(Frame.Text("""{"promptId":"${request.at("promptId")}","answer":{"type":"auth","action":"answer","value":"$PASSWORD"}}"""))
            }
          }
        }
        listening.await() // events are not kept: the socket listens before the command starts
        // The response names a Unix socket that carries the command's stdin and stdout; readText
        // reads until the command closes it.
        val io = postJson("/ssh/execute", """{"connectionHandle":"$handle","command":["echo logged in"]}""").at("stdinStdoutSocketPath")
        assertEquals("logged in\n", withContext(Dispatchers.IO) { SocketChannel.open(UnixDomainSocketAddress.of(io)).use { it.readText() } })
        // Exactly one prompt is expected, of type password, with ssh's prompt text.
        assertEquals(listOf("password: $PASSWORD_USER@127.0.0.1's password:"), prompts.map { it.trim() })
        // Ends the events socket, which would otherwise keep reading.
        events.cancel()
      }
    }
  }

  /**
   * A second home, started directly rather than through the launcher, finds the app only from a
   * desktop entry whose Exec line holds the script path and %u.
   */
  @Test
  fun `at start the app is found from its desktop entry, and shutdown ends the daemon`() = DaemonHome().use { other ->
    other.root.resolve("data/applications").createDirectories().resolve("jetbrains-toolbox.desktop")
      .writeText("[Desktop Entry]\nExec=$app/jetbrains-toolbox %u\n")
    val daemon = other.start(bundleExecutable, "run")
    other.awaitStatus()
    assertEquals("""{"installDirectory":"$app"}""", runBlocking { other.client.get("/test/app/discovered").bodyAsText() })
    runBlocking { other.client.post("/internal/shutdown") { setBody("""{"reason":"test"}""") } }
    // The daemon must exit within 30 seconds with code 0 after the shutdown request.
    assertTrue(daemon.waitFor(30, TimeUnit.SECONDS))
    assertEquals(0, daemon.exitValue())
  }
}
