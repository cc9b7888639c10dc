/*
 * Finds which application macOS Launch Services has set as the default handler for a URL scheme,
 * through JNA bindings to CoreServices and CoreFoundation. The scheme becomes a CFString, then the
 * handler's bundle ID; if that ID matches the expected one, its application URLs are fetched and
 * the first is turned into a POSIX path. Each copied CF object is released by the private use
 * helper once its block ends.
 */
package com.jetbrains.app.daemon.os.mac

import com.jetbrains.app.daemon.os.LastNativeErrorException
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import com.sun.jna.Native
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef

object MacUriSchemeNativeUtil {
  /**
   * Returns null when no handler is registered, when the bundle ID differs from expectedBundleId,
   * or when no application URLs exist. The returns inside the inline blocks leave this function,
   * yet each reference is still released.
   */
  fun getCurrentlyRegisteredHandlerApplication(scheme: String, expectedBundleId: String): String? {
    val bundleIdString = getCurrentlyRegisteredBundleIdString(scheme) ?: return null
    val applicationUrls = bundleIdString.use("currentlyRegisteredBundleIdString") { currentlyRegisteredBundleIdString ->
      val currentlyRegisteredBundleId = currentlyRegisteredBundleIdString.stringValue()
      LOG.trace("'$scheme:' Currently registered bundle ID '$currentlyRegisteredBundleId'")

      if (expectedBundleId != currentlyRegisteredBundleId) {
        LOG.trace("Ignoring $currentlyRegisteredBundleId because looking for $expectedBundleId")
        return null
      }
      (CS.LSCopyApplicationURLsForBundleIdentifier(currentlyRegisteredBundleIdString, null)
        ?: run {
          LOG.debug("'$scheme:' No application URLs found for registered bundle ID")
          return null
        })
        .apply { LOG.trace("'$scheme:' Got application URLs from registered bundle ID") }
    }

    val fileSystemPath = applicationUrls.use("applicationURLs") {
      // Only the first application URL is used.
      val appPathUrl = CoreFoundation.CFURLRef(applicationUrls.getValueAtIndex(0))
      // If the path copy yields null, the exception is thrown and applicationUrls is still
      // released.
      CF.CFURLCopyFileSystemPath(appPathUrl, CoreFoundation.kCFURLPOSIXPathStyle).orThrow("CFURLCopyFileSystemPath")
        .also { LOG.trace("'$scheme:' Got a file system path from the first application URL") }
    }

    fileSystemPath.use("fileSystemPathString") {
      // The Kotlin string is copied out before the CFString is released, so it stays valid after
      // release.
      val fileSystemPathString = fileSystemPath.stringValue()
      LOG.trace("'$scheme:' Registered application path $fileSystemPathString")

      return fileSystemPathString
    }
  }

  fun getCurrentlyRegisteredBundleId(scheme: String): String? {
    getCurrentlyRegisteredBundleIdString(scheme)?.use("currentlyRegisteredBundleIdString") { currentlyRegisteredBundleIdString ->
      return currentlyRegisteredBundleIdString.stringValue()
    }

    return null
  }

  private fun getCurrentlyRegisteredBundleIdString(scheme: String): CFStringRef? {
    val schemeString = CFStringRef.createCFString(scheme).orThrow("CFStringCreateWithCharacters", "Scheme '$scheme'")
    return schemeString.use("schemeString") {
      // This reference is returned unreleased; the caller owns it and must release it, while only
      // schemeString is released here.
      val currentlyRegisteredBundleIdString = CS.LSCopyDefaultHandlerForURLScheme(schemeString)
      if (currentlyRegisteredBundleIdString == null) {
        LOG.debug("'$scheme:' No handler is registered")
        return null;
      }
      LOG.trace("'$scheme:' Got a bundle ID registered as a handler")
      currentlyRegisteredBundleIdString
    }
  }

  private val LOG = Logger.tag("MacUrlSchemeNativeUtils")
  private val CF = Native.load("CoreFoundation", CoreFoundation::class.java)
  private val CS = Native.load("CoreServices", CoreServices::class.java)

  // Runs [block] on the native reference and releases it afterwards.
  private inline fun <R : CFTypeRef, T> R.use(debugName: String, block: (R) -> T): T {
    // Wrapping release in an AutoCloseable makes Kotlin's use run it in a finally, so throws and
    // non-local returns from block still release.
    return object : AutoCloseable {
      override fun close() {
        LOG.trace("Releasing $debugName")
        this@use.release()
      }
    }.use { block(this) }
  }

  /**
   * Turns a null from a native create or copy call into LastNativeErrorException.
   */
  private fun <T : CFTypeRef> T?.orThrow(callName: String, details: String? = null): T {
    return this ?: throw LastNativeErrorException(callName, details)
  }
}
