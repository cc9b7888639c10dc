/*
 * Decides whether the daemon may run with the current process's privileges. An unelevated process
 * always passes; an elevated one passes only inside a Linux container or under a Windows account
 * without a split token. Elevation is read natively, from IsUserAnAdmin on Windows and from the
 * effective UID on other Unix systems. Every refusal and failure is reported on stderr.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.os.Os
import com.sun.jna.Library
import com.sun.jna.Native

internal object ElevatedPrivilegeCheck {
    fun isSafeToRunWithCurrentPrivileges(): Boolean {
        try {
            // Returns before any container or account probing, so unelevated runs never touch
            // /proc or advapi32.
            if (!isRunningElevated()) {
                return true
            }

            // When running under elevation, allow the daemon run in a container:
            if (Os.isLinux && ContainerDetection.isRunningInContainer()) {
                System.err.println("Running under elevation is allowed: a containerized environment is detected")
                return true
            }

            // When running under elevation, allow the daemon run under a Windows
            // account that cannot be de-elevated (a single elevated-only token with
            // no unelevated counterpart).
            if (Os.isWindows && ElevatedOnlyAccountDetection.isElevatedOnlyWindowsAccount()) {
                System.err.println(
                    "Running under elevation is allowed: Windows account has no de-elevated counterpart (no UAC split token)",
                )
                return true
            }

            System.err.println("Refusing to run with the current privileges outside of a container")
            return false
        } catch (t: Throwable) {
            // Any throwable, including an unknown OS from isRunningElevated or a failed native
            // load, becomes a refusal instead of propagating.
            System.err.println("Failed to check whether it's safe to run the daemon with the current privileges:\n" +
                    t.stackTraceToString())
            return false
        }
    }

    fun isRunningElevated(): Boolean =
        when {
            Os.isWindows -> {
                // The library is loaded on each call; nothing here is cached between calls.
                val shell32 = Native.load("shell32", Shell32Lib::class.java)
                shell32.IsUserAnAdmin()
            }
            Os.isUnix() -> {
                val libc = Native.load("c", UnixLibC::class.java)
                // An effective UID of 0 counts as elevated, as under sudo, even when the real UID
                // differs.
                libc.geteuid() == 0
            }
            else -> throw UnsupportedOperationException(
                "Cannot detect elevation on unknown OS: ${Os.current}"
            )
        }

    private interface UnixLibC : Library {
        @Suppress("FunctionName")
        fun geteuid(): Int
    }

    private interface Shell32Lib : Library {
        @Suppress("FunctionName")
        fun IsUserAnAdmin(): Boolean
    }
}
