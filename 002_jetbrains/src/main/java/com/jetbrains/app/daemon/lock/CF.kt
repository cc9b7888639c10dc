/*
 * Declares for JNA the CoreFoundation functions that the macOS message-port lock calls: building a
 * CFString name, creating a local message port with a callback, invalidating that port, and
 * releasing CoreFoundation objects.
 */
package com.jetbrains.app.daemon.lock

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer

/** The CoreFoundation calls that the macOS message-port lock makes. */
internal interface CF : Library {
    fun CFStringCreateWithCString(alloc: Pointer?, cStr: String, encoding: Int): Pointer?

    fun CFMessagePortCreateLocal(
        allocator: Pointer?,
        name: Pointer,
        callout: CFMessagePortCallBack,
        context: Pointer?,
        shouldFreeInfo: Pointer?,
    ): Pointer?

    fun CFMessagePortInvalidate(port: Pointer)

    fun CFRelease(cf: Pointer)

    fun interface CFMessagePortCallBack : Callback {
        fun invoke(local: Pointer?, msgid: Int, data: Pointer?, info: Pointer?): Pointer?
    }
}
