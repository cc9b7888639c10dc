/*
 * Declares a JNA binding to one CoreFoundation function that turns a CFURL into a file-system path
 * string.
 */
package com.jetbrains.app.daemon.os.mac

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef

interface CoreFoundation : Library {
  class CFURLRef : CFTypeRef {
    constructor() : super()
    constructor(p: Pointer?) : super(p)
  }

  fun CFURLCopyFileSystemPath(anURL: CFURLRef, pathStyle: Int): CFStringRef?

  companion object {
    // Passed as pathStyle to CFURLCopyFileSystemPath to request a POSIX path.
    const val kCFURLPOSIXPathStyle: Int = 0
  }
}
