/*
 * Obtains an unelevated token of the desktop user by opening the token of the process that owns
 * the shell window, expected to be Explorer. Two duplicates are made from it: a primary token for
 * process creation, checked to be unelevated, and an impersonation token exposed as stdioToken. A
 * failing Win32 step logs the last error and returns null. An exception closes whatever was opened
 * and is rethrown. On success, all handles pass to ImpersonationHandles, whose close releases
 * them.
 */
@file:JvmName("ImpersonationHandlesKt")

package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.platform.win32.WinNT.HANDLEByReference
import com.sun.jna.ptr.IntByReference

private val LOG = Logger.tag("elevation")

private val kernel32 = Kernel32.INSTANCE

private const val PROCESS_QUERY_INFORMATION = 0x0400
private const val TOKEN_ASSIGN_PRIMARY = 0x0001
private const val TOKEN_DUPLICATE = 0x0002
private const val TOKEN_QUERY = 0x0008
private const val TOKEN_ADJUST_DEFAULT = 0x0080
private const val TOKEN_ADJUST_SESSIONID = 0x0100
/**
 * SecurityImpersonation level, given to both duplicates below.
 */
private const val SECURITY_IMPERSONATION = 2
private const val TOKEN_IMPERSONATE = 0x0004
/**
 * The TokenElevation class, whose result is one 32-bit flag that is nonzero for an elevated token,
 * unlike the elevation-type enum read in ElevatedOnlyAccountDetection.
 */
private const val TOKEN_ELEVATION_INFO_CLASS = 20
/**
 * TokenPrimary and TokenImpersonation token types, choosing which kind of token each
 * DuplicateTokenEx call produces.
 */
private const val TOKEN_PRIMARY = 1
private const val TOKEN_IMPERSONATION = 2

internal fun openTokenHandles(advapi32: DeElevationAdvapi32): ImpersonationHandles? {
    // Loaded on each call, like the advapi32 instance the caller passes in.
    val user32 = Native.load("user32", DeElevationUser32::class.java)

    var explorerProcess: HANDLE? = null
    var explorerToken: HANDLE? = null
    var processCreationToken: HANDLE? = null
    var stdioToken: HANDLE? = null

    try {
        val shellWindow = user32.GetShellWindow()
        // Both a null HWND and a wrapped NULL pointer mean no shell window was found.
        if (shellWindow == null || shellWindow.pointer == Pointer.NULL) {
            LOG.error("De-elevation failed: GetShellWindow() returned null")
            return null
        }

        // The thread ID that GetWindowThreadProcessId returns is ignored; only the PID written
        // into the reference is used.
        val explorerPid = IntByReference().also { pid ->
            user32.GetWindowThreadProcessId(shellWindow, pid)
        }
        // A PID left at 0 means no owning process was reported, so there is no process to open.
        if (explorerPid.value == 0) {
            LOG.error("De-elevation failed: GetWindowThreadProcessId() returned PID 0")
            return null
        }

        // Only query access is requested, which is what the OpenProcessToken call below uses this
        // handle for.
        explorerProcess = kernel32.OpenProcess(PROCESS_QUERY_INFORMATION, false, explorerPid.value)
            ?: run {
                LOG.error(
                    "De-elevation failed: OpenProcess(${explorerPid.value}) failed," +
                            " error=${kernel32.GetLastError()}",
                )
                return null
            }

        val explorerTokenRef = HANDLEByReference()
        // TOKEN_DUPLICATE alone suffices, because this token serves only as the source of the two
        // duplicates below.
        if (
            !advapi32.OpenProcessToken(
                explorerProcess,
                TOKEN_DUPLICATE,
                explorerTokenRef,
            )
        ) {
            LOG.error("De-elevation failed: OpenProcessToken() failed, error=${kernel32.GetLastError()}")
            return null
        }
        explorerToken = explorerTokenRef.value

        val processCreationTokenRef = HANDLEByReference()
        // The requested rights include TOKEN_QUERY, without which the elevation query that follows
        // would fail on this token.
        if (
            !advapi32.DuplicateTokenEx(
                explorerToken,
                TOKEN_ASSIGN_PRIMARY or
                        TOKEN_DUPLICATE or
                        TOKEN_QUERY or
                        TOKEN_ADJUST_DEFAULT or
                        TOKEN_ADJUST_SESSIONID,
                null,
                SECURITY_IMPERSONATION,
                TOKEN_PRIMARY,
                processCreationTokenRef,
            )
        ) {
            LOG.error("De-elevation failed: DuplicateTokenEx() failed, error=${kernel32.GetLastError()}")
            return null
        }
        processCreationToken = processCreationTokenRef.value

        val elevationTypeBuffer = Memory(Int.SIZE_BYTES.toLong())
        val requiredSize = IntByReference()
        if (
            !advapi32.GetTokenInformation(
                processCreationToken,
                TOKEN_ELEVATION_INFO_CLASS,
                elevationTypeBuffer,
                Int.SIZE_BYTES,
                requiredSize,
            )
        ) {
            LOG.error("De-elevation failed: GetTokenInformation() failed, error=${kernel32.GetLastError()}")
            return null
        }
        // Reads the TokenIsElevated flag at offset 0; for example, an Explorer started elevated
        // yields 1, and the launch is aborted.
        val isElevated = elevationTypeBuffer.getInt(0L) != 0
        if (isElevated) {
            LOG.error("De-elevation failed: duplicated token is still elevated (Explorer may be running elevated)")
            return null
        }

        // A second duplicate with only impersonate and query rights is kept apart from the primary
        // token; it is handed out as stdioToken.
        val stdioTokenRef = HANDLEByReference()
        if (
            !advapi32.DuplicateTokenEx(
                explorerToken,
                TOKEN_IMPERSONATE or TOKEN_QUERY,
                null,
                SECURITY_IMPERSONATION,
                TOKEN_IMPERSONATION,
                stdioTokenRef,
            )
        ) {
            LOG.error(
                "De-elevation failed: DuplicateTokenEx() for impersonation token failed," +
                        " error=${kernel32.GetLastError()}",
            )
            return null
        }
        stdioToken = stdioTokenRef.value

        // Ownership of all four handles moves to the returned object, and the caller must close
        // it.
        return ImpersonationHandles(
            explorerProcess = explorerProcess,
            explorerToken = explorerToken,
            stdioToken = stdioToken,
            processCreationToken = processCreationToken,
        )
    } catch (t: Throwable) {
        // Close handles in reverse acquisition order.
        closeIfNotNull(stdioToken)
        closeIfNotNull(processCreationToken)
        closeIfNotNull(explorerToken)
        closeIfNotNull(explorerProcess)
        // Rethrows the original throwable after cleanup so the caller sees the real cause.
        throw t
    }
}
