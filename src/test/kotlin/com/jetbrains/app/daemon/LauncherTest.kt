/*
 * Tests the built bundle's launcher end to end, and also the rule that decides whether a bundle
 * replaces an installed one. With the PER_CLASS lifecycle there is one instance, so `home` and
 * `launch` are created once, before any test. The bundle is therefore launched exactly once, and
 * the first two tests both read that launch's output and its installed copy. The XDG and
 * debug-port tests each make their own `DaemonHome` inside `use`, so their environments never
 * reach the shared one. `stop` closes the shared home after every test has run.
 */
package com.jetbrains.app.daemon

import com.jetbrains.app.daemon.applications.awaitValue
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Install
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Skip
import com.jetbrains.app.daemon.entry.satellite.shouldInstall
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.tool.version.Version
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.io.path.readText
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** The launcher from the built bundle: it installs the bundle, starts the daemon and prints one JSON line. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LauncherTest {
  /**
   * With asUser, commands drop to the `SUDO_*` test user whenever the tests run as root.
   */
  private val home = DaemonHome(asUser = true)
  /**
   * Runs at construction, so the install this launch performs is in place before any test reads
   * `installedExecutable`.
   */
  private val launch = home.run(home.executable)

  @AfterAll
  fun stop() = home.close()

  @Test
  fun `the launcher installs the bundle and prints the running daemon`() {
    // stdout is passed as the message so that a failing exit code shows what the launcher printed.
    assertEquals(0, launch.exitCode, launch.stdout)
    // The launcher prints one JSON line, so the trailing newline is trimmed before decoding.
    val output = Json.decodeFromString<DaemonLauncherOutput>(launch.stdout.trim())
    assertEquals(home.socketPath, output.socketPath)
    assertEquals(DaemonVersion.CURRENT_STRING, output.version)
    // The pid in the `/status` answer must equal the printed pid, which shows the printed daemon
    // is the one answering; `awaitStatus` also records that pid so `close` ends it.
    assertTrue(home.awaitStatus().contains("\"pid\":${output.pid}"))
    assertTrue(home.installedExecutable.toFile().canExecute())
  }

  @Test
  fun `the installed launcher checks the required version`() {
    val installed = home.installedExecutable
    // Together these two lines expect the installed copy to demand `--require-version` and the
    // bundle's own executable to refuse it.
    assertEquals(DaemonExitCode.Launcher.INVALID_ARGS.code, home.run(installed).exitCode)
    assertEquals(DaemonExitCode.Launcher.INVALID_ARGS.code, home.run(home.executable, "--require-version", "0.1").exitCode)
    assertEquals(DaemonExitCode.Launcher.TOO_OLD.code, home.run(installed, "--require-version", "99.0").exitCode)
    // A snapshot requirement is expected to count as too old as well.
    assertEquals(DaemonExitCode.Launcher.TOO_OLD.code, home.run(installed, "--require-version", "0.1-SNAPSHOT").exitCode)
    val again = home.run(installed, "--require-version", DaemonVersion.CURRENT_STRING)
    assertEquals(0, again.exitCode)
    // The same pid as the first launch means a matching version reuses the running daemon instead
    // of starting a second one.
    assertEquals(Json.decodeFromString<DaemonLauncherOutput>(launch.stdout).pid, Json.decodeFromString<DaemonLauncherOutput>(again.stdout).pid)
  }

  @Test
  fun `the launcher makes missing XDG folders as the user it runs as`() = DaemonHome(asUser = true).use { fresh ->
    val xdg = fresh.root.resolve("missing")
    // Each XDG variable points at a folder that does not exist yet, for example XDG_DATA_HOME
    // becomes <root>/missing/XDG_DATA_HOME.
    fresh.environment += listOf("XDG_DATA_HOME", "XDG_CACHE_HOME", "XDG_RUNTIME_DIR", "XDG_CONFIG_HOME").associateWith { "$xdg/$it" }
    val launched = fresh.run(fresh.executable)
    assertEquals(0, launched.exitCode, launched.stdout)
    val pid = Json.decodeFromString<DaemonLauncherOutput>(launched.stdout.trim()).pid
    // Only the launcher's pid was recorded by `start`, and `awaitStatus` is never called, so the
    // daemon must be ended here by its printed pid.
    ProcessHandle.of(pid).ifPresent { it.destroyForcibly(); it.onExit().get() }
    // Under sudo, root belongs to the test user, so every created folder, `xdg` itself included,
    // must belong to that user rather than to root.
    Files.walk(xdg).use { files -> files.forEach { assertEquals(Files.getOwner(fresh.root), Files.getOwner(it), "$it") } }
  }

  @Test
  fun `a daemon given a debug port waits there for a debugger`() {
    // Binding port 0 picks a free port, which is released again before the daemon takes it.
    val port = ServerSocket(0).use { it.localPort }
    DaemonHome(asUser = true, env = mapOf("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT" to "$port")).use { debugged ->
      val launched = debugged.run(debugged.executable)
      assertEquals(0, launched.exitCode, launched.stdout)
      val pid = Json.decodeFromString<DaemonLauncherOutput>(launched.stdout.trim()).pid
      try {
        val stdoutLog = debugged.root.resolve("data/jetbrainsd/log/stdout.log")
        // The log may not exist yet, so read failures count as "not yet"; `awaitValue` polls for
        // about 30 seconds.
        awaitValue { runCatching { stdoutLog.readText() }.getOrNull()?.takeIf { it.contains("address: $port") } }
        // A JDWP debugger sends the 14 ASCII bytes "JDWP-Handshake" and the VM echoes them back,
        // so the echo proves the agent listens on that port.
        Socket(InetAddress.getLoopbackAddress(), port).use { socket ->
          socket.getOutputStream().write("JDWP-Handshake".toByteArray())
          assertEquals("JDWP-Handshake", String(socket.getInputStream().readNBytes(14)))
        }
      }
      finally {
        // This daemon's pid is not tracked by `debugged`, so it is ended here even when an
        // assertion fails.
        ProcessHandle.of(pid).ifPresent { it.destroyForcibly(); it.onExit().get() }
      }
    }
  }

  @Test
  fun `a bundle installs over nothing, a snapshot and an older version only`() = runBlocking<Unit> {
    val v = { s: String -> Version.parseOrNull(s)!! }
    // The lambda supplies the installed version, or null when nothing is installed. The bundle
    // installs over a missing, older or snapshot install, even 9.0-SNAPSHOT over 1.3, and a
    // snapshot bundle replaces the equal release. Only an equal release is skipped.
    assertIs<Install>(shouldInstall(v("1.3")) { null })
    assertIs<Install>(shouldInstall(v("1.3")) { v("1.2") })
    assertIs<Install>(shouldInstall(v("1.3")) { v("9.0-SNAPSHOT") })
    assertIs<Install>(shouldInstall(v("1.3-SNAPSHOT")) { v("1.3") })
    assertIs<Skip>(shouldInstall(v("1.3")) { v("1.3") })
  }
}
