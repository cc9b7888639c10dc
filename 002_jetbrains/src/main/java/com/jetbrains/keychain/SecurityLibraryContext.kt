package com.jetbrains.keychain

import com.sun.jna.NativeLibrary

/** macOS: the Security and CoreFoundation frameworks, whose global constants the keychain queries use. */
class SecurityLibraryContext(val security: NativeLibrary, val coreFoundation: NativeLibrary) {
  companion object {
    /** Null where the frameworks cannot be loaded (not macOS). */
    fun load(): SecurityLibraryContext? = try {
      SecurityLibraryContext(NativeLibrary.getInstance("Security"), NativeLibrary.getInstance("CoreFoundation"))
    }
    catch (e: UnsatisfiedLinkError) {
      null
    }
  }
}
