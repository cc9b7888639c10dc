/*
 * Declares JNA bindings that find the shell's window and the ID of the process owning it.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.Library
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.ptr.IntByReference

@Suppress("FunctionName")
internal interface DeElevationUser32 : Library {
    fun GetShellWindow(): HWND?

    fun GetWindowThreadProcessId(hwnd: HWND, processId: IntByReference): Int
}
