/*
 * Drives a daemon started from the bundle over HTTP and WebSocket on its unix socket, using fake
 * IDE folders whose launcher scripts append their arguments to a file. That file lets a test see
 * which IDE was started and with what. Because of PER_CLASS, a single daemon and `DaemonHome`
 * serve every test, so discovered IDEs and workspaces pile up across tests; each test uses its own
 * product codes to stay apart. Starts are detached, so assertions about them poll through
 * `awaitValue`. Two tests call daemon functions directly instead: the cleanup worker and
 * `toolMatches`.
 */
package com.jetbrains.app.daemon.applications

import com.jetbrains.app.daemon.DaemonHome
import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.applications.intellij.ProductInfo
import com.jetbrains.app.daemon.applications.intellij.intellijIdeCleanupWorker
import com.jetbrains.app.daemon.applications.intellij.setupFakeIde
import com.jetbrains.app.daemon.applications.intellij.toolMatches
import com.jetbrains.app.daemon.bundleExecutable
import com.jetbrains.app.daemon.tools.ToolSelector
import com.jetbrains.rhizomedb.exists
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.readLines
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** A fake IDE install folder: its product-info.json names a launcher that records its arguments, one line a start. */
class FakeIde(root: Path, productCode: String, build: String = "253.100") {
  /**
   * The code and build in the folder name keep two builds of one product apart, for example
   * ide-RN-253.1 and ide-RN-253.2.
   */
  val dir: Path = root.resolve("ide-$productCode-$build").createDirectories()
  /**
   * This is the same path, relative to `dir`, as `launcherPath` in product-info.json.
   */
  val launcher: Path = dir.resolve("bin/launcher.sh")
  private val args = dir.resolve("args.txt")

  init {
    launcher.parent.createDirectories()
    // `\$@` reaches the shell as `$@`, so each start appends its arguments as one line; the args
    // path is single-quoted for the shell.
    launcher.writeText("#!/bin/sh\necho \"\$@\" >> '$args'\n")
    // The daemon can only start the launcher if it is executable.
    launcher.setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    dir.resolve("product-info.json").writeText(
      """{"name":"IDE $productCode","version":"2025.3","buildNumber":"$build","productCode":"$productCode","launch":[{"launcherPath":"bin/launcher.sh"}]}"""
    )
  }

  /**
   * The file appears on the first start, so before that there are no launches.
   */
  fun launches(): List<String> = if (args.exists()) args.readLines() else emptyList()

  /** Waits for the detached launcher to record its start. */
  fun awaitLaunch(): List<String> = awaitValue { launches().takeIf { it.isNotEmpty() } }
}

/**
 * Calls `read` up to 300 times, 100 ms apart (about 30 seconds), and returns the first non-null
 * value; otherwise it fails the test. It blocks the thread, even when called inside `runBlocking`.
 */
fun <T : Any> awaitValue(read: () -> T?): T {
  repeat(300) {
    read()?.let { return it }
    Thread.sleep(100)
  }
  fail("Nothing came")
}

/** The IntelliJ API, navigation, environments, workspaces and tools of a daemon started from the bundle, with fake IDEs. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IdeToolsTest {
  private val home = DaemonHome()
  /**
   * Runs the daemon directly with "run", without the launcher, and blocks until it answers, so
   * every test can call the API at once.
   */
  private val daemon = home.start(bundleExecutable, "run").also { home.awaitStatus() }
  /**
   * toRealPath resolves symlinks in the temp path, so the comparison with the path the launcher
   * receives uses the same form.
   */
  private val project: Path = home.root.resolve("project").createDirectories().toRealPath()

  @AfterAll
  fun stop() = home.close()

  /**
   * Returns the status and the body as a pair.
   */
  private fun post(path: String, body: String) = runBlocking { home.client.post(path) { setBody(body) }.let { it.status to it.bodyAsText() } }

  private fun get(path: String): JsonElement = runBlocking { Json.parseToJsonElement(home.client.get(path).bodyAsText()) }

  /**
   * By default the discovered IDE's pid is the daemon's own, a process that lives as long as the
   * class does.
   */
  private fun discover(ide: FakeIde, pid: Long = daemon.pid()) =
    assertEquals(HttpStatusCode.OK, post("/intellij/discover", """{"installDirectory":"${ide.dir}","pid":$pid,"mode":"Monolith"}""").first)

  private fun openUrl(url: String, productCode: String) =
    post("/navigation/open/url", """{"url":"$url","selector":{"family":"intellij","productCode":"$productCode"}}""").first

  /**
   * The tests read the returned ids as one per workspace, in the order sent.
   */
  private fun upsertWorkspaces(vararg workspaces: String): List<String> =
    Json.parseToJsonElement(post("/intellij/workspaces", """{"workspaces":[${workspaces.joinToString(",")}]}""").second)
      .jsonObject.getValue("ids").jsonArray.map { it.jsonPrimitive.content }

  /**
   * `webSocket` returns nothing, so the block's value is carried out through `result`; the
   * 30-second timeout turns a frame that never comes into a failure instead of a hang.
   */
  private fun <T> webSocket(path: String, block: suspend DefaultClientWebSocketSession.() -> T): T = runBlocking {
    withTimeout(30.seconds) {
      var result: T? = null
      home.client.webSocket("ws://localhost$path") { result = block() }
      @Suppress("UNCHECKED_CAST")
      result as T
    }
  }

  /**
   * A frame that is not text fails the cast.
   */
  private suspend fun DefaultClientWebSocketSession.next(): JsonElement = Json.parseToJsonElement((incoming.receive() as Frame.Text).readText())

  /**
   * Numbers come back as text, for example lastModified 1500 reads as "1500".
   */
  private fun JsonElement.field(name: String) = jsonObject.getValue(name).jsonPrimitive.content

  @Test
  fun `a discovered IDE opens a path, an unknown product is not found and other schemes are refused`() {
    val ide = FakeIde(home.root, "NV")
    discover(ide)
    assertEquals(HttpStatusCode.OK, openUrl("${project.toUri()}", "NV"))
    assertEquals(listOf(project.toString()), ide.awaitLaunch())
    assertEquals(HttpStatusCode.NotFound, openUrl("${project.toUri()}", "XX"))
    assertEquals(HttpStatusCode.BadRequest, openUrl("https://example.org/", "NV"))
    // A directory's URI ends in a slash, so this names `project/missing`, a path that does not
    // exist.
    assertEquals(HttpStatusCode.BadRequest, openUrl("${project.toUri()}missing", "NV"))
  }

  @Test
  fun `a running IDE is chosen over a later reported one until its process exits`() {
    val older = FakeIde(home.root, "RN", "253.1")
    val newer = FakeIde(home.root, "RN", "253.2")
    val running = ProcessBuilder("sleep", "60").start()
    discover(older, running.pid())
    // The newer IDE is reported with the pid of a process that has already ended, while the older
    // one keeps a live `sleep` pid.
    discover(newer, ProcessBuilder("true").start().also { it.waitFor() }.pid())
    // The open is retried until the detached launcher records a start; the IDE it lands on shows
    // which one was chosen.
    awaitValue { openUrl("${project.toUri()}", "RN"); older.launches().firstOrNull() }
    running.destroy()
    running.waitFor()
    // Once `sleep` has exited, opens go to the newer IDE.
    awaitValue { openUrl("${project.toUri()}", "RN"); newer.launches().firstOrNull() }
  }

  @Test
  fun `upserted workspaces are read back by id and through the workspaces WebSocket`() {
    val ids = upsertWorkspaces(
      """{"path":"/work/one","title":"one","productCodes":["IU"],"lastModified":1500}""",
      """{"path":"/work/two","title":"two"}""",
    )
    assertEquals(2, ids.size)
    val listed = get("/intellij/workspaces?id=${ids[0]}&id=${ids[1]}").jsonArray
    assertEquals(listOf("one", "two"), listed.map { it.field("title") })
    assertEquals(listOf("/work/one", "/work/two"), listed.map { it.field("path") })
    assertEquals("""["IU"]""", listed[0].jsonObject["productCodes"].toString())
    assertEquals("1500", listed[0].field("lastModified"))
    // The second workspace gave no environment, and it reads back as Local.
    assertEquals("Local", listed[1].field("environmentName"))
    assertEquals(listOf("two"), get("/intellij/workspaces?id=${ids[1]}").jsonArray.map { it.field("title") })
    // The same path again keeps its id.
    assertEquals(ids.take(1), upsertWorkspaces("""{"path":"/work/one","title":"renamed"}"""))

    // On connect the socket sends the full list, and it sends again after the upsert made inside
    // the session.
    webSocket("/workspaces") {
      val first = next().jsonArray
      assertTrue(first.map { it.field("id") }.containsAll(ids), "$first")
      assertEquals("one", first.first { it.field("id") == ids[0] }.field("title"))
      val added = upsertWorkspaces("""{"path":"/work/three","title":"three"}""").single()
      assertTrue(next().jsonArray.any { it.field("id") == added })
    }
  }

  @Test
  fun `an open method opens the workspaces of its product`() {
    val ide = FakeIde(home.root, "OM")
    // A tool that writes more than a pipe holds before it starts.
    val tool = ide.dir.resolve("bin/noisy.sh")
    // The tool writes 1,000,000 bytes to stdout before it execs the launcher, so the launch is
    // only recorded if that output does not stall the tool.
    tool.writeText("#!/bin/sh\nhead -c 1000000 /dev/zero\nexec '${ide.launcher}' \"\$@\"\n")
    tool.setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    val (status, body) = post("/intellij/open-methods", """{"toolPath":"$tool","productCode":"OM","toolName":"Tool OM"}""")
    assertEquals(HttpStatusCode.OK, status)
    val method = Json.parseToJsonElement(body).field("id")
    // Only the first workspace carries OM, the product of the open method.
    val (workspace, other) = upsertWorkspaces(
      """{"path":"$project","title":"project","productCodes":["OM"]}""",
      """{"path":"/work/elsewhere","title":"elsewhere","productCodes":["XX"]}""",
    )
    webSocket("/workspaces/open-methods?workspaceId=$workspace") {
      assertEquals(listOf(method to "Tool OM"), next().jsonArray.map { it.field("id") to it.field("title") })
    }
    webSocket("/workspaces/open-methods?workspaceId=$other") { assertEquals(0, next().jsonArray.size) }
    // Without `workspaceId`, methods for every workspace are listed.
    webSocket("/workspaces/open-methods") { assertTrue(next().jsonArray.any { it.field("id") == method }) }

    // With no `methodId`, the product's default method opens the workspace.
    webSocket("/workspaces/$workspace/open") { assertEquals("""{"type":"success"}""", next().toString()) }
    assertEquals(listOf(project.toString()), ide.awaitLaunch())
    webSocket("/workspaces/$other/open") {
      assertEquals("""{"type":"error","error":"DefaultMethodNotFoundError"}""", next().toString())
    }
    // Each error case puts an id of the wrong kind in one slot: a workspace id as the method, then
    // a method id as the workspace.
    webSocket("/workspaces/$workspace/open?methodId=$other") {
      assertEquals("""{"type":"error","error":"MethodNotFoundError"}""", next().toString())
    }
    webSocket("/workspaces/$method/open?methodId=$method") {
      assertEquals("""{"type":"error","error":"WorkspaceNotFoundError"}""", next().toString())
    }
    webSocket("/workspaces/open-methods-by-workspace") {
      suspend fun byWorkspace() = next().jsonArray.associate { it.field("workspace") to it.jsonObject.getValue("methods").jsonArray.map { m -> m.field("id") } }
      val first = byWorkspace()
      assertEquals(listOf(method), first[workspace])
      // This expects an entry with an empty list for `other`, not a missing key, which would read
      // as null.
      assertEquals(emptyList(), first[other])
      // A workspace that gains the product code is sent again, now with the method.
      upsertWorkspaces("""{"path":"/work/elsewhere","title":"elsewhere","productCodes":["XX","OM"]}""")
      assertEquals(listOf(method), byWorkspace()[other])
    }
  }

  @Test
  fun `environments and providers list the local ones`() {
    // `single` requires exactly one environment.
    val environment = get("/environments").jsonArray.single()
    assertEquals("Local" to "local", environment.field("name") to environment.field("providerId"))
    assertEquals("""[{"id":"local","name":"Local"}]""", get("/environments/providers").toString())
  }

  @Test
  fun `local tools list the IDEs, again when one is discovered`() {
    webSocket("/air/local-tools") {
      // The first frame lists tools already discovered by other tests, so it is dropped.
      next()
      discover(FakeIde(home.root, "AT", "253.7"))
      val tool = next().jsonArray.single { it.field("productCode") == "AT" }
      // `version` comes from the build number and `displayVersion` from product-info's version.
      assertEquals("""{"family":"intellij","displayName":"IDE AT","version":"253.7","productCode":"AT","displayVersion":"2025.3"}""", tool.toString())
    }
  }

  @OptIn(ExperimentalPathApi::class)
  @Test
  fun `the cleanup worker removes an IDE whose folder is gone`() = runBlocking {
    val root = createTempDirectory("ides")
    val gone = setupFakeIde(root, "CG", "253.1")
    val kept = setupFakeIde(root, "CK", "253.1")
    Path.of(gone.installDirectory).deleteRecursively()
    val worker = intellijIdeCleanupWorker()
    // The worker starts after the folder is gone; the test polls every 50 ms, for at most 10
    // seconds, until the entity is removed.
    withTimeout(10.seconds) { while (gone.exists()) delay(50) }
    worker.cancel()
    assertTrue(kept.exists() && kept in IntellijIde.all())
    root.deleteRecursively()
  }

  @Test
  fun `a selector's version bounds take the minimum and leave out the maximum`() {
    // The bounds compare against the build 253.100.5, not 2025.3; a maximum of 254 only lets the
    // first selector match if that is so.
    val info = ProductInfo("IDE", "2025.3", "253.100.5", "IU")
    assertTrue(toolMatches(info, ToolSelector(productCode = "IU", minVersion = "253.100.5", maxVersion = "254")))
    // The minimum is inclusive and the maximum exclusive, so 253.100.5 matches as a minimum but
    // not as a maximum.
    assertFalse(toolMatches(info, ToolSelector(maxVersion = "253.100.5")))
    assertFalse(toolMatches(info, ToolSelector(minVersion = "253.101")))
    assertFalse(toolMatches(info, ToolSelector(productCode = "PY")))
    // A bound that does not parse throws instead of failing to match.
    assertFailsWith<IllegalArgumentException> { toolMatches(info, ToolSelector(minVersion = "next")) }
  }
}
