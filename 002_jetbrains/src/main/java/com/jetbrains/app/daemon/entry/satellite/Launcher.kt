/*
 * Makes sure the daemon's main process is running and reachable, then prints a JSON description of
 * it on stdout for the caller and exits with a DaemonExitCode. An installed bundle first checks
 * the `--require-version` argument. A bundle that is not installed first runs its installation
 * step. ensureDaemonRunning then probes the default socket, and the runtime-registered socket if
 * needed, over one HttpClient. When neither answers, it starts the `run` process and polls it
 * every 100 ms until the startup deadline. Before every probe, an installed bundle exits if a
 * foreign installation process is active.
 */
@file:JvmName("Launcher")

package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.entry.elevation.ProcessWrapper
import com.jetbrains.app.daemon.entry.elevation.startWithSafePrivileges
import com.jetbrains.app.daemon.entry.main.daemonProcessHandle
import com.jetbrains.app.daemon.entry.main.daemonStartupStatusPollTimeout
import com.jetbrains.app.daemon.entry.main.pidFileDiagnosticInfo
import com.jetbrains.app.daemon.entry.main.runtime.activeForeignInstallationProcess
import com.jetbrains.app.daemon.entry.main.runtime.findDaemonProcessSafe
import com.jetbrains.app.daemon.entry.main.runtime.readDaemonSocketInfoSafe
import com.jetbrains.app.daemon.entry.main.runtime.readStartupProcessInfoSafe
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Install
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Skip
import com.jetbrains.app.daemon.info.DaemonVersion
import com.jetbrains.app.daemon.logger.STDERR_PIPE_FILE_NAME
import com.jetbrains.app.daemon.logger.STDOUT_PIPE_FILE_NAME
import com.jetbrains.app.daemon.logger.withLogger
import com.jetbrains.app.daemon.os.process.token.processTokenSafe
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.daemon.shared.StatusCheck
import com.jetbrains.app.daemon.shared.checkDaemonRespondingAt
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.daemon.shared.isSnapshotEnvironment
import com.jetbrains.app.daemon.shared.launcher.DaemonLauncherOutput
import com.jetbrains.app.daemon.shared.unixSocket
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.tool.version.Version
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.nio.file.Files
import kotlin.io.path.absolutePathString
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.future.await
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private val LOG: Logger = Logger.tag("launch")

/**
 * Any Throwable that escapes the logger and runBlocking is printed to stderr and mapped to
 * LAUNCHER_FAILURE. Normal completion never returns here, because innerMain always ends in
 * exitProcess.
 */
fun launcherMain(args: Array<String>) {
  try {
    withLogger(true, "launcher") {
      runBlocking {
        innerMain(args)
      }
    }
  } catch (t: Throwable) {
    t.printStackTrace()
    exitProcess(DaemonExitCode.Launcher.LAUNCHER_FAILURE)
  }
}

/**
 * An installed bundle must get `--require-version`, and a bundle that is not installed must not
 * get it. Either mismatch exits with INVALID_ARGS before any daemon is probed or launched.
 */
private suspend fun innerMain(args: Array<String>): Nothing {
  LOG.info("JetBrains Daemon Launcher v${DaemonVersion.CURRENT_STRING}\n${DaemonPaths.debugInfo()}")
  val launchArgs = LaunchArgs.parse(args) ?: exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
  val requiredVersion = launchArgs.requiredVersion
  if (isCurrentlyInstalled()) {
    LOG.info("This bundle is currently installed")
    if (requiredVersion == null) {
      LOG.error("Missing argument `--require-version`")
      exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
    }
    LOG.info("Required version: $requiredVersion")
    exitIfCurrentInstalledAndForeignInstallerActive()
    handleVersionCheck(requiredVersion)
  }
  else {
    LOG.info("This bundle is not installed")
    if (requiredVersion != null) {
      LOG.error("Unsupported argument `--require-version`: running not yet installed bundle")
      exitProcess(DaemonExitCode.Launcher.INVALID_ARGS)
    }
    try {
      handleInstallation()
    }
    catch (t: Throwable) {
      // Cancellation is rethrown here instead of being logged and reported as
      // INSTALLATION_FAILURE.
      currentCoroutineContext().ensureActive()
      LOG.error("Cannot install this bundle", t)
      exitProcess(DaemonExitCode.Launcher.INSTALLATION_FAILURE)
    }
  }
  val runningInfo = ensureDaemonRunning()
  val output = DaemonLauncherOutput(
    pid = runningInfo.pid,
    processToken = runningInfo.processToken,
    version = runningInfo.version,
    socketPath = runningInfo.socketPath,
    bundlesDirectory = DaemonPaths.bundlesDirectory.absolutePathString(),
    dataDirectory = DaemonPaths.dataDirectory.absolutePathString(),
    logDirectory = DaemonPaths.logDirectory.absolutePathString(),
    cacheDirectory = DaemonPaths.cacheDirectory.absolutePathString(),
  )
  // The encoded DaemonLauncherOutput is the only thing this file prints to stdout.
  println(Json.encodeToString(output)) // purposed println
  exitProcess(DaemonExitCode.SUCCESS)
}

/**
 * Returns only when the installed bundle may serve the request. Otherwise it exits with TOO_OLD so
 * that a reinstall is forced. For example, current 1.2.0 with required 1.3.0 exits, while current
 * 1.3.0 with required 1.2.0 passes. A snapshot requirement always exits. A snapshot current
 * version passes only when isSnapshotPreferred is true.
 */
private fun handleVersionCheck(requiredVersion: Version) {
  check(isCurrentlyInstalled()) { "Version check should be performed only in the currently installed daemon" }
  if (requiredVersion.isSnapshot()) {
    LOG.info("Required version is a snapshot, forcing reinstall")
    exitProcess(DaemonExitCode.Launcher.TOO_OLD)
  }
  if (DaemonVersion.CURRENT.isSnapshot() && !isSnapshotPreferred) {
    LOG.info("Current version is a snapshot, forcing reinstall")
    exitProcess(DaemonExitCode.Launcher.TOO_OLD)
  }
  if (DaemonVersion.CURRENT < requiredVersion) {
    LOG.info("Current version ${DaemonVersion.CURRENT_STRING} is older than required $requiredVersion")
    exitProcess(DaemonExitCode.Launcher.TOO_OLD)
  }
  LOG.info("Current version ${DaemonVersion.CURRENT_STRING} suits the required version $requiredVersion")
}

// for newer versions try to install
suspend fun shouldInstall(): InstallationDecision = shouldInstall(installedVersion = { installedVersion() })

// A snapshot bundle is always installed; otherwise install when no usable version is installed or it is older.
suspend fun shouldInstall(
  currentVersion: Version = DaemonVersion.CURRENT,
  installedVersion: suspend () -> Version?
): InstallationDecision = when {
  // The installedVersion lambda runs only when this bundle is not a snapshot, so a snapshot bundle
  // never probes the installed executable.
  currentVersion.isSnapshot() -> Install("this bundle is a snapshot version")
  else -> when (val iv = installedVersion()) {
    null -> Install("regular installation")
    else -> when {
      // An installed snapshot is replaced by this non-snapshot bundle, the same way a missing
      // installation would be.
      iv.isSnapshot() -> Install("regular installation")
      // For example, installed 1.2 with current 1.3 gives Install, and installed 1.3 with current
      // 1.3 gives Skip.
      iv < currentVersion -> Install("regular update")
      else -> Skip("installed version is the same or newer than the current")
    }
  }
}

/**
 * Every failure of the probe becomes null. That covers failing to start the process, a non-zero
 * exit and unparsable output, and shouldInstall then treats null as a regular installation.
 */
private suspend fun installedVersion(): Version? {
  LOG.debug("Checking currently installed version...")
  return try {
    val version = installedVersionUnsafe()
    LOG.info("Currently installed version $version")
    version
  }
  catch (e: Throwable) {
    LOG.info("Cannot determine the currently installed version: ${e.message}")
    null
  }
}

/**
 * Runs the current daemon executable with `--version`, with JETBRAINSD_DEBUG_PORT removed from the
 * child's environment. coroutineScope does not return until the stderr-draining child coroutine
 * has also finished.
 */
private suspend fun installedVersionUnsafe(): Version? = coroutineScope {
  val executable = DaemonPaths.currentDaemonExecutable
  val process = ProcessBuilder(executable.toString(), "--version").apply {
    environment().remove("JETBRAINSD_DEBUG_PORT")
  }.start()
  // stderr is read concurrently so that the child cannot block on a full stderr pipe while stdout
  // is being read.
  launch(Dispatchers.IO) {
    runInterruptible { process.errorStream.bufferedReader().readText() } // just drain the channel and forget
  }
  val stdout = withContext(Dispatchers.IO) {
    runInterruptible { process.inputStream.bufferedReader().readText().trim() }
  }
  // stdout has been read to its end before the exit is awaited. A non-zero exit code fails the
  // check even if a version was printed.
  val exitCode = process.onExit().await().exitValue()
  check(exitCode == 0) { "'$executable --version' failed with exit code $exitCode" }
  Version.parseOrNull(stdout) ?: error("'$executable --version' Cannot parse version $stdout")
}

/**
 * A single initial probe decides whether a launch is needed. Error and Hanging are ignored at this
 * stage because checkDaemonStatus has already killed the offending process, so a new main process
 * is started in every non-Ok case.
 */
suspend fun ensureDaemonRunning(): DaemonRunningInfo {
  LOG.debug("Verifying daemon is responding at ${DaemonSocket.socketPath}...")
  val engine = CIO.create()
  val client = HttpClient(engine)
  when (val result = checkDaemonStatus(client, "initial")) {
    is StatusCheckResult.Ok -> return result.runningInfo
    StatusCheckResult.Error, StatusCheckResult.Hanging -> Unit
    StatusCheckResult.NoResponse -> Unit
  }
  var launchedMainProcess: ProcessWrapper? = try {
    launchMainProcess()
  }
  catch (t: Throwable) {
    currentCoroutineContext().ensureActive()
    LOG.error("Failed to launch the main process", t)
    exitProcess(DaemonExitCode.Launcher.LAUNCH_MAIN_FAILURE)
  }
  // With a positive main-process debug port, no polling happens. The result is built from the
  // launched pid and this bundle's version and socket path.
  if (mainProcessWillSuspend()) {
    checkNotNull(launchedMainProcess)
    val pid = launchedMainProcess.pid
    return DaemonRunningInfo(
      pid = pid,
      processToken = processTokenSafe(pid),
      version = DaemonVersion.CURRENT_STRING,
      socketPath = DaemonSocket.socketPath
    )
  }
  checkNotNull(launchedMainProcess)
  val launchedMainProcessPid = launchedMainProcess.pid
  var launchedMainExitCode: DaemonExitCode? = null
  run /* wait for daemonStartupStatusPollTimeout */ {
    // Each iteration runs in this order: status probe, then the exit code recorded in the previous
    // iteration, then the process's own onExit, then a 100 ms delay. An exit seen in one iteration
    // is acted on only after one more probe, which gives the daemon one last chance to answer.
    val pollDeadline = TimeSource.Monotonic.markNow() + daemonStartupStatusPollTimeout
    for (iter in generateSequence(1) { it + 1}) {
      if (pollDeadline.hasPassedNow()) {
        break
      }
      when (val result = checkDaemonStatus(client, iter.toString())) {
        is StatusCheckResult.Ok -> return result.runningInfo
        // Unlike the initial check, an error or a killed hanging process during polling ends the
        // launcher.
        StatusCheckResult.Error -> exitProcess(DaemonExitCode.Launcher.CONNECTION_ERROR)
        StatusCheckResult.Hanging -> exitProcess(DaemonExitCode.Launcher.MAIN_PROCESS_STARTUP_TIMED_OUT)
        StatusCheckResult.NoResponse -> Unit
      }
      launchedMainExitCode?.let {
        exitOnUnexpectedMainExit(launchedMainProcessPid, it)
      }
      launchedMainProcess?.onExit?.let { onExit ->
        if (onExit.isDone) {
          val exitValue = checkNotNull(onExit.get())
          val exitCode = DaemonExitCode(exitValue)
          // Exiting with SECONDARY_INSTANCE is not treated as a failure. Polling continues and
          // waits for some instance to answer on a socket.
          if (exitCode == DaemonExitCode.Main.SECONDARY_INSTANCE) {
            LOG.debug("Launched main process $launchedMainProcessPid exited as secondary")
          }
          else {
            launchedMainExitCode = exitCode
          }
          // Clearing the reference stops further onExit checks. It also keeps the timeout branch
          // below from killing by this pid.
          launchedMainProcess = null
        }
      }
      delay(100.milliseconds)
    }
  }
  // Once the deadline passes, a daemon process that can still be found is left running and the
  // launcher exits with CONNECTION_TIMEOUT. Otherwise the launched process is killed if it is
  // still tracked, and the exit code is MAIN_PROCESS_HEARTBEAT_UNAVAILABLE.
  val procInfo = findDaemonProcessSafe()
  if (procInfo != null) {
    LOG.error("Main process didn't respond in $daemonStartupStatusPollTimeout." +
        " Process info: ${procInfo.info}. PID file info: ${pidFileDiagnosticInfo()}.")
    exitProcess(DaemonExitCode.Launcher.CONNECTION_TIMEOUT)
  }
  else {
    LOG.error("Main process didn't respond in $daemonStartupStatusPollTimeout. Produced no process info" +
        " - killing launched process. PID file info: ${pidFileDiagnosticInfo()}.")
    // don't leave the unresponsive launched process running
    launchedMainProcess?.let { launchedMainProcessPid.daemonProcessHandle()?.kill() }
    exitProcess(DaemonExitCode.Launcher.MAIN_PROCESS_HEARTBEAT_UNAVAILABLE)
  }
}

/**
 * Creates the log and data directories before starting `run`. The data directory becomes the
 * child's working directory, and its stdout and stderr are appended to the pipe files in the log
 * directory. A null result from startWithSafePrivileges ends the launcher with
 * DE_ELEVATION_FAILURE.
 */
private fun launchMainProcess(): ProcessWrapper {
  val executable = DaemonPaths.currentDaemonExecutable
  val logsDirectory = Files.createDirectories(DaemonPaths.logDirectory)
  val stderrFile = logsDirectory.resolve(STDERR_PIPE_FILE_NAME).toFile()
  val stdoutFile = logsDirectory.resolve(STDOUT_PIPE_FILE_NAME).toFile()
  val processCwd = Files.createDirectories(DaemonPaths.dataDirectory).toFile()
  val process = startWithSafePrivileges(ProcessBuilder(executable.toString(), "run").directory(processCwd).apply {
    redirectError(ProcessBuilder.Redirect.appendTo(stderrFile))
    redirectOutput(ProcessBuilder.Redirect.appendTo(stdoutFile))
    // Debug settings are passed to the child only when either variable is set in the launcher's
    // own environment.
    if (System.getenv("JETBRAINSD_DEBUG_PORT") != null || System.getenv("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT") != null) {
      setupDebug(environment())
    }
  })
  if (process == null) {
    LOG.error("Failed to start the daemon process with safe privileges")
    exitProcess(DaemonExitCode.DE_ELEVATION_FAILURE)
  }
  LOG.info("Daemon launched (${process.pid})")
  return process
}

/**
 * For example, JETBRAINSD_MAIN_PROCESS_DEBUG_PORT=5005 gives the child JETBRAINSD_DEBUG_PORT=5005
 * and drops the original variable. If only JETBRAINSD_DEBUG_PORT is set, the child's inherited
 * value is overwritten with "0".
 */
private fun setupDebug(environment: MutableMap<String, String>) {
  val daemonDebugPort = System.getenv("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT")
  if (daemonDebugPort == null) {
    // by default use a dynamically allocated port
    environment["JETBRAINSD_DEBUG_PORT"] = "0"
  }
  else {
    environment["JETBRAINSD_DEBUG_PORT"] = daemonDebugPort
    environment.remove("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT")
  }
}

private fun mainProcessWillSuspend(): Boolean {
  // A missing or non-numeric value counts as 0. For example, "5005" gives true, while "0" or "abc"
  // gives false.
  val daemonDebugPort = System.getenv("JETBRAINSD_MAIN_PROCESS_DEBUG_PORT")?.toIntOrNull() ?: 0
  return daemonDebugPort > 0
}

/**
 * Always exits. A main process that exits with SUCCESS is reported as MAIN_EXITED so that the
 * launcher does not report success without a running daemon. Any other code is passed through as
 * the launcher's own exit code.
 */
private fun exitOnUnexpectedMainExit(pid: Long, exitCode: DaemonExitCode): Nothing {
  LOG.error("Launched main process $pid unexpectedly exited with code $exitCode." +
      " Startup process info: ${readStartupProcessInfoSafe()}. PID file info: ${pidFileDiagnosticInfo()}")
  if (exitCode == DaemonExitCode.SUCCESS) {
    exitProcess(DaemonExitCode.Launcher.MAIN_EXITED)
  }
  exitProcess(exitCode)
}

/**
 * Every attempt first lets an installed bundle yield to a foreign installer. An error response
 * kills any daemon process that can be found. With no answer, this waits for a concurrent
 * installation if there is one, then kills an unresponsive main process and reports Hanging. If
 * neither applies, it returns NoResponse.
 */
private suspend fun checkDaemonStatus(client: HttpClient, attempt: String): StatusCheckResult {
  LOG.debug("Checking if daemon is responding ($attempt)")
  exitIfCurrentInstalledAndForeignInstallerActive()
  val result = checkDaemonSocketsResponding(client, attempt)
  when (result) {
    is SocketStatusCheckResult.Ok -> {
      LOG.info("Daemon is now running and responsive ($attempt), started version ${result.value.version}")
      return StatusCheckResult.Ok(result.toMainProcessInfo())
    }
    is SocketStatusCheckResult.Error -> {
      LOG.error("Daemon responded with an error ($attempt)")
      findDaemonProcessSafe()?.killSafe()
      return StatusCheckResult.Error
    }
    null -> {
      LOG.debug("Daemon didn't respond ($attempt)")
      awaitActiveConcurrentInstallationOrExit(client)?.let {
        return StatusCheckResult.Ok(it)
      }
      // NoResponse leaves the caller free to launch a process or keep polling.
      val processToKill = findUnresponsiveMainProcessToKill() ?: return StatusCheckResult.NoResponse
      processToKill.killSafe()
      return StatusCheckResult.Hanging
    }
  }
}

private fun exitIfCurrentInstalledAndForeignInstallerActive() {
  if (isCurrentlyInstalled()) {
    activeForeignInstallationProcess()?.let { installationProcess ->
      exitFromCurrentlyInstalledDuringInstallation(installationProcess)
    }
  }
}

/**
 * Returns null when no foreign installation is active. An installed bundle exits at this point. A
 * bundle that is not installed waits for the installer to exit and probes once, and gets a result
 * only if that probe is Ok.
 */
private suspend fun awaitActiveConcurrentInstallationOrExit(client: HttpClient): DaemonRunningInfo? {
  val installationProcess = activeForeignInstallationProcess() ?: return null

  if (isCurrentlyInstalled()) {
    exitFromCurrentlyInstalledDuringInstallation(installationProcess)
  }
  else {
    LOG.info("This bundle is not installed, awaiting concurrent installation ${installationProcess.pid()}")
    installationProcess.onExit().await()
    return (checkDaemonSocketsResponding(client, "after installation") as? SocketStatusCheckResult.Ok)?.toMainProcessInfo()
  }
}

private fun exitFromCurrentlyInstalledDuringInstallation(installationProcess: ProcessHandle): Nothing {
  LOG.info("This bundle is currently installed, exiting to allow concurrent installation ${installationProcess.pid()}")
  exitProcess(DaemonExitCode.Launcher.CONCURRENT_INSTALLATION)
}

/**
 * The default socket path is tried first. The runtime-registered path is consulted only when the
 * default gives no response, so an error on the default is never masked.
 */
private suspend fun checkDaemonSocketsResponding(client: HttpClient, attempt: String): SocketStatusCheckResult? {
  // common path responsiveness check
  return when (val result = client.checkDaemonRespondingAt(DaemonSocket.socketPath, attempt)) {
    is StatusCheck.Ok -> SocketStatusCheckResult.Ok(result, DaemonSocket.socketPath)
    StatusCheck.Error -> SocketStatusCheckResult.Error(DaemonSocket.socketPath)
    StatusCheck.NoResponse -> {
      // checking the socket path registered at runtime
      checkRuntimeSocketResponding(client, attempt)
    }
  }
}

private suspend fun checkRuntimeSocketResponding(
  client: HttpClient,
  attempt: String
): SocketStatusCheckResult? {
  val runtimeSocketPath = readDaemonSocketInfoSafe() ?: return null
  // A registered path equal to the default is not probed again, since that path has just failed to
  // answer.
  return if (runtimeSocketPath == DaemonSocket.socketPath) {
    null
  } else {
    when (val result = client.checkDaemonRespondingAt(runtimeSocketPath, "$attempt-runtime-socket")) {
      is StatusCheck.Ok -> {
        LOG.warn("Daemon is responding at '$runtimeSocketPath' - reusing")
        SocketStatusCheckResult.Ok(result, runtimeSocketPath)
      }
      StatusCheck.Error -> SocketStatusCheckResult.Error(runtimeSocketPath)
      StatusCheck.NoResponse -> null
    }
  }
}

/**
 * Each probe is capped at 2 seconds, and a timeout is reported as NoResponse. The inner
 * two-argument call is the imported checker, not this overload.
 */
private suspend fun HttpClient.checkDaemonRespondingAt(socketPath: String, attempt: String): StatusCheck {
  val statusRequestTimeout = 2.seconds
  return withTimeoutOrNull(statusRequestTimeout) {
    checkDaemonRespondingAt(LOG, socketPath)
  } ?: run {
    LOG.debug("Daemon status check timed out after $statusRequestTimeout ($attempt)")
    StatusCheck.NoResponse
  }
}

/**
 * Builds a CIO client configured through unixSocket with the given path.
 */
fun serviceClient(socketPath: String): HttpClient = HttpClient(CIO) {
  unixSocket(socketPath)
}

/**
 * Keeps the socket path that actually answered, which can be the runtime-registered one instead of
 * the default.
 */
private fun SocketStatusCheckResult.Ok.toMainProcessInfo() =
  DaemonRunningInfo(value.pid, value.processToken, value.version, socketPath)

const val ENV_JETBRAINS_DAEMON_PREFER_SNAPSHOT_VERSION = "JETBRAINS_DAEMON_PREFER_SNAPSHOT_VERSION"

/**
 * True only in a snapshot environment when the variable equals exactly "true". handleVersionCheck
 * reads it to keep a snapshot current version instead of forcing a reinstall.
 */
private val isSnapshotPreferred = isSnapshotEnvironment() &&
                                  "true" == System.getenv(ENV_JETBRAINS_DAEMON_PREFER_SNAPSHOT_VERSION)
