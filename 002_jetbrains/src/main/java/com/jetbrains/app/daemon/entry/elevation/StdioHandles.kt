/*
 * Prepares the three inheritable stdio handles of a de-elevated child. While impersonating the
 * unelevated user, it opens NUL for reading and the two redirect files for appending, so the files
 * are opened under that user's identity. StdioHandles owns the result and closes all three
 * handles. Impersonation is reverted in finally on every path after it starts, and a failed revert
 * throws instead of returning.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.sun.jna.platform.win32.WinNT.HANDLE
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import java.io.File

internal class StdioHandles(
    val stdin: HANDLE,
    val stdout: HANDLE,
    val stderr: HANDLE,
) : AutoCloseable {
    override fun close() {
        closeIfNotNull(stdin)
        closeIfNotNull(stdout)
        closeIfNotNull(stderr)
    }
}

private val LOG = Logger.tag("elevation")
private val kernel32 = Kernel32.INSTANCE

/**
 * Opens inheritable stdio [WinNT.HANDLE]s for the child process while impersonating
 * the de-elevated user. stdin is always opened on NUL; stdout/stderr are opened for
 * append on the files [processBuilder] redirects them to. Returns null on failure.
 */
internal fun openStdioHandles(
    advapi32: DeElevationAdvapi32,
    impersonationToken: WinNT.HANDLE,
    processBuilder: ProcessBuilder,
): StdioHandles? {
    // Throws IllegalStateException unless stdout is redirected to a file, because a native handle
    // needs a path; Redirect.PIPE, for example, has a null file.
    val stdoutFile = checkNotNull(processBuilder.redirectOutput().file()) {
        "stdout must be redirected to a file for de-elevated launch (got ${processBuilder.redirectOutput().type()})"
    }
    val stderrFile = checkNotNull(processBuilder.redirectError().file()) {
        "stderr must be redirected to a file for de-elevated launch (got ${processBuilder.redirectError().type()})"
    }

    // Impersonation starts before the try block, so a failure here returns null without calling
    // RevertToSelf.
    if (!advapi32.ImpersonateLoggedOnUser(impersonationToken)) {
        LOG.error("De-elevation failed: ImpersonateLoggedOnUser() failed, error=${kernel32.GetLastError()}")
        return null
    }

    var stdinHandle: WinNT.HANDLE? = null
    var stdoutHandle: WinNT.HANDLE? = null
    var stderrHandle: WinNT.HANDLE? = null
    try {
        stdinHandle = openNulForRead()
        stdoutHandle = openFileForAppend(stdoutFile)
        stderrHandle = openFileForAppend(stderrFile)
        return StdioHandles(stdinHandle, stdoutHandle, stderrHandle)
    } catch (e: RuntimeException) {
        stdoutHandle.closeIfNotNull()
        stdinHandle.closeIfNotNull()
        stderrHandle.closeIfNotNull()
        LOG.error("De-elevation failed: ${e.message}")
        return null
    } finally {
        // Runs after the return value or the caught exception is settled; if it throws, that
        // exception replaces the pending result.
        if (!advapi32.RevertToSelf()) {
            LOG.error("De-elevation failed: RevertToSelf() failed, error=${kernel32.GetLastError()}")
            error("RevertToSelf() failed, error=${kernel32.GetLastError()}")
        }
    }
}

private fun openNulForRead(): WinNT.HANDLE {
    val sa = WinBase.SECURITY_ATTRIBUTES().apply {
        // Marked inheritable so that a child process can receive the handle.
        bInheritHandle = true
    }
    // OPEN_EXISTING is used because the NUL device always exists; a share mode of 0 shares it with
    // no other open.
    val h = kernel32.CreateFile(
        "NUL",
        GENERIC_READ,
        0,
        sa,
        OPEN_EXISTING,
        FILE_ATTRIBUTE_NORMAL,
        null,
    )
    check(h != WinBase.INVALID_HANDLE_VALUE) { "CreateFile failed for NUL, error=${kernel32.GetLastError()}" }
    return h
}

private fun openFileForAppend(file: File): WinNT.HANDLE {
    // absolutePath resolves a relative redirect against the JVM's working directory before it is
    // passed to CreateFile.
    val path = file.absolutePath
    val sa = WinBase.SECURITY_ATTRIBUTES().apply {
        bInheritHandle = true
    }
    // Append-only access with OPEN_ALWAYS creates a missing file and otherwise keeps its contents
    // and writes at the end. Read and write sharing lets other handles to the same file stay open,
    // such as stdout and stderr both pointing at one log.
    val h = kernel32.CreateFile(
        path,
        FILE_APPEND_DATA,
        FILE_SHARE_READ or FILE_SHARE_WRITE,
        sa,
        OPEN_ALWAYS,
        FILE_ATTRIBUTE_NORMAL,
        null,
    )
    check(h != WinBase.INVALID_HANDLE_VALUE) { "CreateFile failed for $path, error=${kernel32.GetLastError()}" }
    return h
}

/**
 * Int.MIN_VALUE is the signed form of 0x80000000, the GENERIC_READ bit.
 */
private const val GENERIC_READ = Int.MIN_VALUE
private const val FILE_APPEND_DATA = 0x00000004
private const val OPEN_EXISTING = 3
private const val OPEN_ALWAYS = 4
private const val FILE_ATTRIBUTE_NORMAL = 0x00000080
private const val FILE_SHARE_READ = 0x00000001
private const val FILE_SHARE_WRITE = 0x00000002
