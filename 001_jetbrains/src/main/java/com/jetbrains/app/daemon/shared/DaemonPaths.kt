package com.jetbrains.app.daemon.shared

import com.jetbrains.app.os.Os
import java.nio.file.Path
import kotlin.io.path.createDirectories

/**
 * Where the daemon keeps its bundles, data, logs and cache (the XDG layout: `XDG_DATA_HOME`,
 * `XDG_CACHE_HOME`, else `~/.local/share` and `~/.cache`). Read on each use, since the launcher may
 * change `user.home` when it drops privileges.
 */
object DaemonPaths {
  private const val NAME = "jetbrainsd"

  private fun xdg(variable: String, default: String): Path =
    System.getenv(variable)?.takeIf { it.isNotBlank() }?.let { Path.of(it) }
    ?: Path.of(System.getProperty("user.home")).resolve(default)

  /** The user's XDG data folder, which also holds the desktop's `applications`. */
  val xdgDataHome: Path get() = xdg("XDG_DATA_HOME", ".local/share")

  private val rootDirectory: Path get() = xdgDataHome.resolve(NAME)

  val bundlesDirectory: Path get() = rootDirectory.resolve("bundles")
  val currentBundleDirectory: Path get() = bundlesDirectory.resolve("current")
  /** The installed executable: `jetbrainsd.exe` on Windows, inside the `.app`'s `Contents/MacOS` on macOS. */
  val currentDaemonExecutable: Path get() = when (Os.current) {
    Os.Windows -> currentBundleDirectory.resolve("$NAME.exe")
    Os.Mac -> currentBundleDirectory.resolve("Contents/MacOS/$NAME")
    Os.Linux -> currentBundleDirectory.resolve(NAME)
  }
  val dataDirectory: Path get() = rootDirectory.resolve("data")
  val logDirectory: Path get() = rootDirectory.resolve("log")
  val cacheDirectory: Path get() = xdg("XDG_CACHE_HOME", ".cache").resolve(NAME)

  fun debugInfo(): String = """
    |Bundles: $bundlesDirectory
    |Executable: $currentDaemonExecutable
    |Data: $dataDirectory
    |Logs: $logDirectory
    |Cache: $cacheDirectory
    |Socket: ${DaemonSocket.socketPath}""".trimMargin()
}

/** Unix socket paths of the daemon; each fits the 107 bytes that `sun_path` holds. */
object DaemonSocket {
  private const val MAX_PATH_BYTES = 107

  val socketPath: String get() = getSuitableSocketPath("jetbrainsd.sock")

  /**
   * A path for the socket [name] in the user's runtime directory, else in the data directory, else,
   * when those are too long, in a folder of the temporary directory named after the data directory.
   */
  fun getSuitableSocketPath(name: String): String {
    val runtime = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }?.let { Path.of(it, "jetbrainsd") }
    val fallback = Path.of(System.getProperty("java.io.tmpdir"), "jetbrainsd-" + DaemonPaths.dataDirectory.toString().hashCode().toUInt().toString(16))
    val directory = listOfNotNull(runtime, DaemonPaths.dataDirectory, fallback)
      .first { it.resolve(name).toString().toByteArray().size <= MAX_PATH_BYTES || it == fallback }
    return directory.createDirectories().resolve(name).toString()
  }
}

/** A development run: the daemon runs from a snapshot folder named by `JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH`. */
fun isSnapshotEnvironment(): Boolean = !System.getenv("JETBRAINS_DAEMON_SNAPSHOT_BASE_PATH").isNullOrBlank()
