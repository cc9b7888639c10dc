package com.jetbrains.app.daemon.entry.satellite

import com.jetbrains.app.daemon.entry.main.daemonStartupTimeout
import com.jetbrains.app.daemon.entry.main.runtime.DaemonProcess
import com.jetbrains.app.daemon.entry.main.runtime.StartupPhase
import com.jetbrains.app.daemon.entry.main.runtime.deleteInstallationProcessInfo
import com.jetbrains.app.daemon.entry.main.runtime.findDaemonProcessSafe
import com.jetbrains.app.daemon.entry.main.runtime.writeInstallationProcessInfo
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Install
import com.jetbrains.app.daemon.entry.satellite.InstallationDecision.Skip
import com.jetbrains.app.daemon.info.thisBundleDirectory
import com.jetbrains.app.daemon.info.thisExecutable
import com.jetbrains.app.daemon.lock.DaemonLock
import com.jetbrains.app.daemon.os.process.token.currentProcessToken
import com.jetbrains.app.daemon.shared.DaemonPaths
import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.libraries.ex.kotlin.nio.file.atomicMoveTo
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.io.path.CopyActionResult
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.copyTo
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val LOG = Logger.tag("installation")

sealed interface InstallationDecision {
  val reason: String

  data class Install(override val reason: String) : InstallationDecision
  data class Skip(override val reason: String) : InstallationDecision
}

/** Whether this process runs the installed bundle's executable. */
fun isCurrentlyInstalled(): Boolean =
  runCatching { Files.isSameFile(thisExecutable, DaemonPaths.currentDaemonExecutable) }.getOrDefault(false)

/**
 * Installs this bundle as [DaemonPaths.currentBundleDirectory] when [shouldInstall] says so,
 * stopping the daemon that runs the bundle it replaces. One installer at a time: the others wait.
 */
suspend fun handleInstallation() {
  var lock = DaemonLock.tryLockInstallation()
  while (lock == null) {
    LOG.info("Another installation is in progress, waiting")
    delay(200.milliseconds)
    lock = DaemonLock.tryLockInstallation()
  }
  lock.use {
    writeInstallationProcessInfo()
    try {
      when (val decision = shouldInstall()) {
        is Skip -> LOG.info("Not installing: ${decision.reason}")
        is Install -> {
          LOG.info("Installing to ${DaemonPaths.currentBundleDirectory}: ${decision.reason}")
          stopRunningDaemon()
          installThisBundle()
        }
      }
    } finally {
      deleteInstallationProcessInfo()
    }
  }
}

/** Asks the running daemon to end, and kills it when it is still there after a while. */
private suspend fun stopRunningDaemon() {
  val process = findDaemonProcessSafe() ?: return
  LOG.info("Stopping the running daemon ${process.handle.pid()} v${process.info.version}")
  try {
    serviceClient(DaemonSocket.socketPath).use {
      it.post("/internal/shutdown") {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject {
          put("reason", "installation")
          put("requesterProcessToken", currentProcessToken)
        }.toString())
      }
    }
  } catch (t: Throwable) {
    LOG.warn("Shutdown request failed: $t")
  }
  if (withTimeoutOrNull(10.seconds) { process.handle.onExit().await() } == null) process.killSafe()
}

@OptIn(ExperimentalPathApi::class)
private fun installThisBundle() {
  val target = DaemonPaths.currentBundleDirectory
  val staging = target.resolveSibling("${target.name}.inprogress")
  staging.deleteRecursively()
  target.parent.createDirectories()
  // Attributes are kept, so the executable stays executable.
  thisBundleDirectory.copyToRecursively(staging, followLinks = false) { source, destination ->
    source.copyTo(destination, StandardCopyOption.COPY_ATTRIBUTES)
    CopyActionResult.CONTINUE
  }
  target.deleteRecursively()
  staging.atomicMoveTo(target)
}

/** Kills the process and waits a little for it to end. */
internal fun ProcessHandle.kill() {
  destroyForcibly()
  runCatching { onExit().get(5, TimeUnit.SECONDS) }
}

/** Kills the daemon process; a failure is logged, never thrown. */
internal fun DaemonProcess.killSafe() {
  try {
    LOG.info("Killing daemon process ${handle.pid()} ($info)")
    handle.kill()
  } catch (t: Throwable) {
    LOG.warn("Failed to kill daemon process ${handle.pid()}", t)
  }
}

/**
 * The recorded daemon process when it is alive and has been starting for [daemonStartupTimeout]
 * without its server coming up.
 */
internal fun findUnresponsiveMainProcessToKill(): DaemonProcess? =
  findDaemonProcessSafe()?.takeIf { it.info.phase == StartupPhase.LOCK_ACQUIRED && it.info.age >= daemonStartupTimeout }
