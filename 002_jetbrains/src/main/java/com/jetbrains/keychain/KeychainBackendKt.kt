/*
 * Picks the keychain backend for the running operating system. Windows writes to
 * WindowsDpapiBackend and reads from WindowsKeychainBackend when that returns null. macOS uses its
 * keychain backend directly. Linux ranks KWallet, libsecret and InsecureKeychainBackend, then
 * hands them to the private selectBackend. Any other platform throws.
 */
@file:JvmName("KeychainBackendKt")

package com.jetbrains.keychain

import com.sun.jna.Platform
import java.io.File
import kotlin.time.Duration
import org.slf4j.LoggerFactory

private fun selectBackend(preferred: KeychainBackend?, fallback: KeychainBackend, vararg other: KeychainBackend): KeychainBackend {
  val logger = LoggerFactory.getLogger(KeychainBackend::class.java)

  preferred?.takeIf { it.isAvailable() }?.let {
    logger.info("Using preferred keychain backend, ${it.name}")
    return it
  }

  // Skipping preferred and fallback here means an unavailable preferred backend is not probed
  // twice, and the fallback is only returned last.
  other
    .firstOrNull { candidate -> candidate != preferred && candidate != fallback && candidate.isAvailable() }
    ?.let {
      logger.info("Using first available keychain backend, ${it.name}")
      return it
    }

  logger.info("Using fallback keychain backend, ${fallback.name}")
  return fallback
}

fun selectBackend(appLocalData: File, preferred: String? = null, defaultCredentialsStorageTimeout: Duration? = null): KeychainBackend =
  when {
    Platform.isWindows() -> KeychainBackendWithFallback(
      WindowsDpapiBackend(appLocalData.toPath()), WindowsKeychainBackend()
    )

    Platform.isMac() -> MacosKeychainBackend()
    Platform.isLinux() -> {
      val kwallet = LinuxKWalletKeychainBackend()
      val libsecret = LinuxLibsecretKeychainBackend.tryCreate(defaultCredentialsStorageTimeout)
      val fallback = InsecureKeychainBackend(File(appLocalData, ".securestorage"))

      // On KDE, KWallet ranks ahead of libsecret, so it wins when both are available.
      val knownBackends = if (System.getenv("XDG_CURRENT_DESKTOP") == "KDE") {
        arrayOf(kwallet, libsecret, fallback)
      }
      else {
        arrayOf(libsecret, kwallet, fallback)
      }

      // A null or unknown preferred name matches nothing, so only the ranking decides.
      val preferredBackend = knownBackends.firstOrNull { it.name == preferred }
      selectBackend(preferredBackend, fallback, *knownBackends)
    }

    else -> throw IllegalStateException("Unsupported platform")
  }
