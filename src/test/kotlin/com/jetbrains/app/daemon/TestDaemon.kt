package com.jetbrains.app.daemon

import com.jetbrains.app.daemon.shared.unixSocket
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/** The executable of the bundle that the build made. */
val bundleExecutable: Path = Path.of("target/bundle/jetbrainsd").toAbsolutePath()

/** The user that launcher runs drop to when the tests run as root (the `SUDO_*` path). */
const val TEST_USER = "daemontest"

private fun shell(vararg command: String) = ProcessBuilder(*command).start().let { it.inputReader().readText().trim() to it.waitFor() }

private val isRoot = shell("id", "-u").first == "0"

/** The daemon's pid in a `/status` answer. */
fun statusPid(status: String): Long? = Regex("\"pid\":(\\d+)").find(status)?.groupValues?.get(1)?.toLong()

class ProcessResult(val exitCode: Int, val stdout: String)

/**
 * A temporary home for the daemon: its own XDG data, cache and runtime folders, so runs don't meet.
 * With [asUser], commands go through the `SUDO_*` path when the tests run as root.
 */
class DaemonHome(private val asUser: Boolean = false, private val env: Map<String, String> = emptyMap()) : AutoCloseable {
  val root: Path = createTempDirectory("jetbrainsd-test")
  val socketPath = "$root/run/jetbrainsd/jetbrainsd.sock"
  val installedExecutable: Path = root.resolve("data/jetbrainsd/bundles/current/jetbrainsd")
  val client = HttpClient(CIO) {
    install(WebSockets)
    unixSocket(socketPath)
  }
  private val sudo = asUser && isRoot
  /** Processes started here and daemons seen answering, ended on [close] if they still run. */
  private val daemonPids = mutableSetOf<Long>()

  init {
    if (sudo) {
      if (shell("id", TEST_USER).second != 0) check(shell("useradd", "-m", TEST_USER).second == 0)
      check(shell("cp", "-a", bundleExecutable.parent.toString(), root.resolve("bundle").toString()).second == 0)
      check(shell("chown", "-R", "$TEST_USER:", root.toString()).second == 0)
    }
  }

  /** The bundle's executable, copied where the test user can read it when commands drop to that user. */
  val executable: Path = if (sudo) root.resolve("bundle/jetbrainsd") else bundleExecutable

  /** The variables of each command: the XDG folders, [env], and the `SUDO_*` user when commands drop to it. */
  val environment: MutableMap<String, String> =
    (mapOf("XDG_DATA_HOME" to "$root/data", "XDG_CACHE_HOME" to "$root/cache", "XDG_RUNTIME_DIR" to "$root/run", "XDG_CONFIG_HOME" to "$root/config") + env +
      if (sudo) mapOf("SUDO_USER" to TEST_USER, "SUDO_UID" to shell("id", "-u", TEST_USER).first, "SUDO_GID" to shell("id", "-g", TEST_USER).first) else emptyMap()).toMutableMap()

  fun start(executable: Path, vararg args: String): Process = ProcessBuilder(executable.toString(), *args).apply {
    environment().putAll(this@DaemonHome.environment)
    redirectError(root.resolve("stderr-${System.nanoTime()}.txt").toFile())
  }.start().also { daemonPids += it.pid() }

  fun run(executable: Path, vararg args: String): ProcessResult {
    val process = start(executable, *args)
    val stdout = process.inputReader().readText()
    if (!process.waitFor(90, TimeUnit.SECONDS)) fail("$executable ${args.toList()} did not end")
    return ProcessResult(process.exitValue(), stdout)
  }

  /** Waits until the daemon answers `/status`, and gives the answer. */
  fun awaitStatus(): String = runBlocking {
    repeat(300) {
      runCatching { client.get("/status").bodyAsText() }.getOrNull()?.let { status ->
        statusPid(status)?.let { daemonPids += it }
        return@runBlocking status
      }
      delay(100)
    }
    fail("The daemon did not answer at $socketPath")
  }

  @OptIn(ExperimentalPathApi::class)
  override fun close() {
    daemonPids.forEach { ProcessHandle.of(it).ifPresent { process -> process.destroyForcibly(); process.onExit().get() } }
    client.close()
    root.deleteRecursively()
  }
}
