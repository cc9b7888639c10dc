/*
 * Looks for a locally built ijent executable for a given OS and CPU under
 * root/fleet/native/target. Candidate paths are generated in a fixed preference order, and only
 * files that exist are kept. tryGetLocalBinary then returns the first match, or null if none
 * exists.
 */
package com.jetbrains.app.daemon.ijent.download

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import java.nio.file.Files
import java.nio.file.Path

private val LOG = Logger.tag("IjentLocalBinaryEyeballer")

internal object IjentLocalBinaryEyeballer {

  // When several binaries exist, the earliest in search order wins, so a debug build beats a
  // release build.
  fun tryGetLocalBinary(root: Path, arch: CpuArch, os: Os): Path? {
    val localIjents = getAllPossibleIjentBinariesFromRoot(root, arch, os)
    return when {
      localIjents.isEmpty() -> null
      localIjents.size == 1 -> localIjents.first()
      else -> {
        val pickedIjent = localIjents.first()
        LOG.debug("Found multiple IJent binaries, picking the first one: $pickedIjent")
        pickedIjent
      }
    }
  }

  private fun getAllPossibleIjentBinariesFromRoot(root: Path, arch: CpuArch, os: Os): Set<Path> {
    LOG.debug("Looking if there are locally built IJent binaries")

    // Target triples of cross-compiled builds for the requested platform
    val explicitTargetSubdirs: List<String> = when (os) {
      Os.Mac -> when (arch) {
        CpuArch.ARM64 -> listOf("aarch64-apple-darwin")
        CpuArch.X86_64 -> listOf("x86_64-apple-darwin")
      }
      Os.Linux -> when (arch) {
        // The musl triple comes before gnu, so a musl build is preferred when both exist.
        CpuArch.ARM64 -> listOf("aarch64-unknown-linux-musl", "aarch64-unknown-linux-gnu")
        CpuArch.X86_64 -> listOf("x86_64-unknown-linux-musl", "x86_64-unknown-linux-gnu")
      }
      Os.Windows -> when (arch) {
        CpuArch.ARM64 -> listOf("aarch64-pc-windows-gnu")
        CpuArch.X86_64 -> listOf("x86_64-pc-windows-gnu")
      }
    }

    val localBinariesHomePath = root.resolve("fleet/native/target")

    val extension = when (os) {
      Os.Mac -> ""
      Os.Linux -> ""
      // Only Windows executables carry a file suffix.
      Os.Windows -> ".exe"
    }

    val sameOs = os == Os.current
    val sameArch = arch == CpuArch.current
    // Both OS and CPU must match the host. For example, a Linux ARM64 request on a Linux x86_64
    // host skips the paths without a target triple.
    val sameSystem = sameOs && sameArch

    // toSet keeps insertion order, so first() follows the yield order. For Linux x86_64 on a
    // matching host, the order is musl/debug, gnu/debug, debug, then the same three for release.
    return sequence {
      for (subdir in sequenceOf("debug", "release")) {
        for (explicitTargetSubdir in explicitTargetSubdirs) {
          yield(localBinariesHomePath.resolve("$explicitTargetSubdir/$subdir/ijent$extension"))
        }
        if (sameSystem) {
          // A build for the host platform has no target triple in its path
          yield(localBinariesHomePath.resolve("$subdir/ijent$extension"))
        }
      }
    }.filter { binary ->
      LOG.trace("Checking existence of $binary")
      // The sequence is lazy, so each existence check runs exactly once, during toSet.
      Files.exists(binary)
    }.toSet()
  }
}
