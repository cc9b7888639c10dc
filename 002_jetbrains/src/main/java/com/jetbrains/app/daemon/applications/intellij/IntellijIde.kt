/*
 * Keeps one durable database record per IntelliJ installation, keyed by its canonical install
 * directory, and uses it to launch and prune IDEs. createOrUpdate checks the directory and its
 * product-info.json on the IO dispatcher, then refreshes or inserts the record in one change
 * block. The launch helpers build a command line and start it as a detached process. That command
 * is macOS open, the Windows client launcher, or the first launcher listed in product-info.
 * readProductInfo and the periodic cleanup tick both delete records whose directories no longer
 * exist, so reading records can shrink the stored set.
 */
package com.jetbrains.app.daemon.applications.intellij

import com.jetbrains.app.daemon.rhizome.daemonStorageKey
import com.jetbrains.app.logger.info
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.use
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.decodeFromStream
import com.jetbrains.app.daemon.tools.LocalToolException
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os
import com.jetbrains.app.worker.periodicWorker
import com.jetbrains.rhizomedb.exists
import java.io.IOException
import java.net.URI
import kotlin.io.path.exists
import kotlin.io.path.pathString
import kotlin.random.Random
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.annotations.VisibleForTesting

/**
 * Properties delegate to stored attributes; since installDirectory is indexed UNIQUE, at most one
 * record exists per directory string.
 */
class IntellijIde(override val eid: EID) : Entity {
    val installDirectory: String by installDirectoryAttr
    val lastReportedAt: Instant by lastReportedAtAttr

    companion object : DurableEntityType<IntellijIde>(IntellijIde::class, ::IntellijIde) {
        /**
         * The unique index is what lets createOrUpdate look a record up by directory via
         * entity(attr, value).
         */
        private val installDirectoryAttr = requiredValue("installDirectory", String.serializer(), Indexing.UNIQUE)
        private val lastReportedAtAttr = requiredValue("lastReportedAt", Instant.serializer())

        /**
         * toRealPath resolves symlinks, so a symlinked directory and its target both map to the
         * target's record; a missing directory or product-info.json raises IllegalStateException
         * before any database change.
         */
        suspend fun createOrUpdate(installDirectory: String, now: Instant = Clock.System.now()): IntellijIde {
            val canonicalAsString = withContext(Dispatchers.IO) {
                val path = Path.of(installDirectory)
                if (!Files.exists(path)) {
                    error("The path '${installDirectory}' does not exist")
                }
                val canonical = path.toRealPath()
                val productInfoPath = findProductInfoInInstallDir(canonical)
                if (!Files.exists(productInfoPath)) {
                    error("The path '${installDirectory}' does not contain product-info.json")
                }
                canonical.toString()
            }

            return change {
                // An existing record only gets its timestamp refreshed; otherwise a new record is
                // created with the daemon storage key.
                val existing = entity(installDirectoryAttr, canonicalAsString)
                if (existing != null) {
                    existing[lastReportedAtAttr] = now
                    existing
                }
                else {
                    new {
                        this[installDirectoryAttr] = canonicalAsString
                        this[lastReportedAtAttr] = now
                        this[Durable.storageKeyAttr] = daemonStorageKey
                    }
                }
            }
        }

        /**
         * Reads product-info of each record in turn and returns the first matching build number;
         * this can delete records whose directories vanished, and throws if an existing directory
         * lacks product-info.json.
         */
        suspend fun find(buildNumber: String): IntellijIde? {
            return all().find { it.readProductInfo()?.buildNumber == buildNumber }
        }
    }

    /**
     * Three outcomes: null plus deletion of this record when the directory is gone, an exception
     * when product-info.json is missing, otherwise the parsed JSON.
     */
    internal suspend fun readProductInfo(): ProductInfo? {
        val basePath = Path.of(installDirectory)
        if (!Files.exists(basePath)) {
            logger.info("The IDE at '$installDirectory' does not exist, removing it from the database")
            change {
                delete(this@IntellijIde)
            }
            return null
        }

        val path = findProductInfoInInstallDir(installDirectory)
        if (!Files.exists(path)) {
            error("The path '$installDirectory' does not contain product-info.json")
        }
        return Files.newInputStream(path).use { stream ->
            ProductInfoJson.decodeFromStream(ProductInfo.serializer(), stream)
        }
    }
}

private val logger = Logger.tag("IntellijIde")

private fun findProductInfoInInstallDir(ideDirectory: String): Path {
  return findProductInfoInInstallDir(Path.of(ideDirectory))
}

/**
 * Only the platform location is checked for existence; the bin/ fallback is returned unchecked, so
 * callers must test it. Example: on Linux, /opt/idea without a root product-info.json yields
 * /opt/idea/bin/product-info.json.
 */
private fun findProductInfoInInstallDir(ideRootDirectory: Path): Path {
  val normalLocation = ideRootDirectory.resolve(when {
                                                  Os.isMac() -> "Contents/Resources/product-info.json"
                                                  else -> "product-info.json"
                                                })
  if (normalLocation.exists()) {
    return normalLocation
  }
  else {
    return ideRootDirectory.resolve("bin/product-info.json")
  }
}

/**
 * Unlike resolveAndLaunchIde, an unresolvable command is only logged, and IOException from
 * starting the process propagates unwrapped.
 */
suspend fun invokeIntellijUriHandler(ide: IntellijIde, uri: URI) {
  val launchCommand = resolveIntelliJLaunchCommand(ide, listOf(uri.toString()))
  if (launchCommand == null) {
    logger.warn("Failed to resolve launch command for '${ide.installDirectory}' to handle ${uri.debugInfo()}")
    return
  }

  startDetached(ProcessBuilder(launchCommand))
}

suspend fun invokeIntellijOpenPathHandler(ide: IntellijIde, path: Path) {
  resolveAndLaunchIde(ide, listOf(path.pathString))
}

/**
 * isFrontend lets Windows use the client launcher when the installation has one.
 */
suspend fun invokeIntellijFrontendLaunch(ide: IntellijIde, connectionUri: String) {
  resolveAndLaunchIde(ide, listOf("thinClient", connectionUri), isFrontend = true)
}

/**
 * The session is appended only when non-null, giving two or three arguments.
 */
suspend fun invokeIntellijFrontendLaunchLight(ide: IntellijIde, launchPath: String, session: String? = null) {
  resolveAndLaunchIde(ide, listOf("ijLight", launchPath) + listOfNotNull(session), isFrontend = true)
}

/**
 * Wraps an unresolvable command and IOException from start in LocalToolException; exceptions
 * thrown while reading product-info pass through unchanged.
 */
private suspend fun resolveAndLaunchIde(ide: IntellijIde, args: List<String>, isFrontend: Boolean = false) {
  withContext(Dispatchers.IO) {
    val launchCommand = resolveIntelliJLaunchCommand(ide, args, isFrontend)
                        ?: throw LocalToolException("Failed to resolve launch command for '${ide.installDirectory}'")

    try {
      startDetached(ProcessBuilder(launchCommand))
    }
    catch (e: IOException) {
      throw LocalToolException("Failed to launch '${ide.installDirectory}'", e)
    }
  }
}

/**
 * Returns null only when readProductInfo finds the directory gone; the Windows frontend launcher,
 * then macOS open, then product-info are tried in that order.
 */
suspend fun resolveIntelliJLaunchCommand(ide: IntellijIde, args: List<String>, isFrontend: Boolean = false): List<String>? {
  val installDirectory = ide.installDirectory

  // On Windows the frontend has its own launcher, if the installation ships it
  if (isFrontend && Os.isWindows) {
    val jbcLauncherPath = Path.of(installDirectory, "bin", "jetbrains_client64.exe")
    if (jbcLauncherPath.exists()) {
      return listOf(jbcLauncherPath.pathString) + args
    }
  }

  if (Os.isMac()) {
    // open -n starts a new instance of the app bundle even if one is running, and everything after
    // --args goes to the app.
    return listOf("/usr/bin/open", "-n", installDirectory, "--args") + args
  }

  val productInfo = ide.readProductInfo() ?: return null
  // Only the first launch entry is used.
  val launcher = productInfo.launch.firstOrNull()
                 ?: error("No launcher in product-info for '${installDirectory}'")
  // The launcher path is resolved relative to the install directory.
  val launcherPath = Path.of(installDirectory).resolve(launcher.launcherPath)
  return listOf(launcherPath.toString()) + args
}

/**
 * Output is discarded with stderr merged into it, and stdin is closed right away so the child sees
 * end of input; the process is never awaited.
 */
internal fun startDetached(builder: ProcessBuilder) {
  builder
    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
    .redirectErrorStream(true)
    .start()
    .outputStream.close()
}

/**
 * Deletes a record when its directory is missing or its product-info cannot be read; errors are
 * caught per IDE so one bad installation does not stop the loop.
 */
suspend fun intellijIdeCleanupTick() {
  for (ide in IntellijIde.all()) {
    val installDirectory = ide.installDirectory
    val installPath = Path.of(installDirectory)

    if (!installPath.exists()) {
      logger.info("The IDE at '${installDirectory}' does not exist, removing it from the database")
      change {
        delete(ide)
      }
      continue
    }

    val productInfo = try {
      ide.readProductInfo()
    }
    catch (t: Throwable) {
      // Rethrows cancellation instead of logging it as a read failure.
      currentCoroutineContext().ensureActive()
      logger.warn("Failed to read product info from '${installDirectory}'", t)
      null
    }

    // readProductInfo may already have deleted the record if the directory vanished in between, so
    // the exists check avoids deleting it twice.
    if (ide.exists() && productInfo == null) {
      logger.info("The IDE at '${installDirectory}' has non-readable product info, removing it from the database")
      change {
        delete(ide)
      }
    }
  }
}

/**
 * Runs the cleanup tick every 10 minutes in the receiver scope; cancelling the returned Job stops
 * it.
 */
fun CoroutineScope.intellijIdeCleanupWorker(): Job =
  periodicWorker("IJ IDE cleanup", period = 10.minutes) {
    intellijIdeCleanupTick()
  }


/**
 * Test helper that writes product-info into the bin/ fallback location and registers the
 * directory; with running set, it also records a process with a random id in Monolith mode.
 */
@VisibleForTesting
suspend fun setupFakeIde(
  tempDir: Path,
  productCode: String,
  version: String,
  lastUsed: Instant = Clock.System.now(),
  running: Boolean = false,
): IntellijIde {
  val path = tempDir.resolve("""ide-$productCode-$version""")
  val productInfoPath = path.resolve("""bin/product-info.json""")
  Files.createDirectories(productInfoPath.parent)
  writeFakeProductInfo(productInfoPath, productCode, version)
  // The stored directory is canonicalized, so it can differ from path.toString() when tempDir goes
  // through a symlink.
  val ide = IntellijIde.createOrUpdate(path.toString(), lastUsed)

  if (running) {
    change { IntellijIdeProcess.createOrUpdate(ide, Random.nextLong(), IntellijAppMode.Monolith) }
  }
  return ide
}
