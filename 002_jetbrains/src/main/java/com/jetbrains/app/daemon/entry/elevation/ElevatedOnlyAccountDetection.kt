/*
 * Opens the current process token for query, reads its elevation type through advapi32, and treats
 * the default type as an account without a split token. Any failure is printed to stderr and
 * answered with false, so callers fall back to refusing elevation.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT.HANDLEByReference
import com.sun.jna.ptr.IntByReference

internal object ElevatedOnlyAccountDetection {
    private const val TOKEN_ELEVATION_TYPE_INFO_CLASS = 18 // 0x12
    /**
     * The default elevation type: the token is not one half of a linked elevated and limited pair.
     */
    private const val TOKEN_ELEVATION_TYPE_DEFAULT = 1
    private const val TOKEN_QUERY = 0x0008

    /**
     * Detects if the current Windows account runs a single elevated token with no
     * unelevated counterpart. These accounts cannot be de-elevated.
     */
    fun isElevatedOnlyWindowsAccount(): Boolean {
        val advapi32 = Native.load("advapi32", DeElevationAdvapi32::class.java)
        val kernel32 = Kernel32.INSTANCE

        val currentProcess = kernel32.GetCurrentProcess()
        val currentToken = HANDLEByReference()

        if (!advapi32.OpenProcessToken(currentProcess, TOKEN_QUERY, currentToken)) {
            System.err.println(
                "Failed to query Windows token elevation type: OpenProcessToken() failed," +
                        " error=${kernel32.GetLastError()}",
            )
            return false
        }

        try {
            // The elevation type is a single 32-bit enum, so a 4-byte buffer suffices;
            // requiredSize is filled in but never read.
            val tokenTypeBuffer = Memory(Int.SIZE_BYTES.toLong())
            val requiredSize = IntByReference()

            if (
                !advapi32.GetTokenInformation(
                    currentToken.value,
                    TOKEN_ELEVATION_TYPE_INFO_CLASS,
                    tokenTypeBuffer,
                    Int.SIZE_BYTES,
                    requiredSize,
                )
            ) {
                System.err.println(
                    "Failed to query Windows token elevation type: GetTokenInformation() failed," +
                            " error=${kernel32.GetLastError()}",
                )
                return false
            }

            // Reads the enum at offset 0. A value of 1 yields true, while the full (2) and limited
            // (3) types of a split token yield false.
            return tokenTypeBuffer.getInt(0L) == TOKEN_ELEVATION_TYPE_DEFAULT
        } finally {
            // Closes the token on every path once it has been opened, including the failure return
            // above.
            kernel32.CloseHandle(currentToken.value)
        }
    }
}
