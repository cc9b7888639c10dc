/*
 * Declares JNA bindings for the advapi32 token functions used to de-elevate: opening and
 * duplicating a process token, reading token information, impersonating and reverting, and
 * starting a process with a token. Each returns the Win32 BOOL as Boolean; on false, callers read
 * the cause through GetLastError. Output values arrive through the ByReference arguments.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase.PROCESS_INFORMATION
import com.sun.jna.platform.win32.WinBase.STARTUPINFO
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.platform.win32.WinNT.HANDLEByReference
import com.sun.jna.ptr.IntByReference

@Suppress("FunctionName")
internal interface DeElevationAdvapi32 : Library {
    fun OpenProcessToken(
        processHandle: HANDLE,
        desiredAccess: Int,
        tokenHandle: HANDLEByReference,
    ): Boolean

    /**
     * tokenAttributes may be null; impersonationLevel and tokenType take numeric enum values, such
     * as the 2 and 1 passed for a primary token.
     */
    fun DuplicateTokenEx(
        existingToken: HANDLE,
        desiredAccess: Int,
        tokenAttributes: Pointer?,
        impersonationLevel: Int,
        tokenType: Int,
        newToken: HANDLEByReference,
    ): Boolean

    fun GetTokenInformation(
        token: HANDLE,
        tokenInformationClass: Int,
        tokenInformation: Pointer?,
        tokenInformationLength: Int,
        returnLength: IntByReference,
    ): Boolean

    fun ImpersonateLoggedOnUser(token: HANDLE): Boolean

    fun RevertToSelf(): Boolean

    /**
     * applicationName, environment and currentDirectory are nullable; commandLine is required, and
     * the new process's handles land in processInformation.
     */
    fun CreateProcessWithTokenW(
        token: HANDLE,
        logonFlags: Int,
        applicationName: WString?,
        commandLine: WString,
        creationFlags: Int,
        environment: Pointer?,
        currentDirectory: WString?,
        startupInfo: STARTUPINFO,
        processInformation: PROCESS_INFORMATION,
    ): Boolean
}
