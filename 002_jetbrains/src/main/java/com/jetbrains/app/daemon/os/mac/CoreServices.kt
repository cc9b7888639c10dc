/*
 * Declares JNA bindings to two Launch Services functions that look up which apps handle a URL
 * scheme or bundle identifier.
 */
package com.jetbrains.app.daemon.os.mac

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFArrayRef
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef

interface CoreServices : Library {
  fun LSCopyDefaultHandlerForURLScheme(inURLScheme: CFStringRef): CFStringRef?
  fun LSCopyApplicationURLsForBundleIdentifier(inBundleIdentifier: CFStringRef, outError: Pointer?): CFArrayRef?
}
