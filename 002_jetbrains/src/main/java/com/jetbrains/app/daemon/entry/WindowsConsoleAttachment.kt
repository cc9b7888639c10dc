package com.jetbrains.app.daemon.entry

import com.jetbrains.app.os.Os
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.PrintStream

/**
 * Best-effort Windows console wiring. Every failure is swallowed, so startup never fails here.
 */
internal object WindowsConsoleAttachment {
    private const val ATTACH_PARENT_PROCESS = -1
    private const val FILE_TYPE_CHAR = 2

    fun tryAttachToParentConsole() {
        if (!Os.isWindows) return

        try {
            val kernel32 = Kernel32.INSTANCE

            // Determine which standard handles are redirected (pipes or files). Preserve redirections instead of forcing console handles.
            val stdinRedirected = isHandleRedirected(kernel32, -10) // STD_INPUT_HANDLE
            val stdoutRedirected = isHandleRedirected(kernel32, -11) // STD_OUTPUT_HANDLE
            val stderrRedirected = isHandleRedirected(kernel32, -12) // STD_ERROR_HANDLE

            // Avoid console attach when both stdout and stderr are redirected
            if (stdoutRedirected && stderrRedirected) {
                // Leave streams as-is (pipes/files)
                return
            }

            if (!kernel32.AttachConsole(ATTACH_PARENT_PROCESS)) {
                val error = Native.getLastError()
                // ERROR_ACCESS_DENIED means the process already has a console, so the console
                // devices are still reopened below. In the other failure case stdin is left
                // untouched.
                if (error != 5) { // not ERROR_ACCESS_DENIED: no parent console, discard output
                    if (!stdoutRedirected) tryRedirectOutput("NUL", System::setOut)
                    if (!stderrRedirected) tryRedirectOutput("NUL", System::setErr)
                    return
                }
            }

            // Each stream is reopened on the console device only if it was not redirected, falling
            // back to NUL when the device cannot be opened.
            if (!stdinRedirected) {
                if (!tryRedirectInput("CONIN$", System::setIn)) {
                    tryRedirectInput("NUL", System::setIn)
                }
            }
            if (!stdoutRedirected) {
                if (!tryRedirectOutput("CONOUT$", System::setOut)) {
                    tryRedirectOutput("NUL", System::setOut)
                }
            }
            if (!stderrRedirected) {
                if (!tryRedirectOutput("CONOUT$", System::setErr)) {
                    tryRedirectOutput("NUL", System::setErr)
                }
            }
        } catch (e: Exception) {
            // Ignore any errors; console attachment is a best-effort feature
        }
    }

    private fun isHandleRedirected(kernel32: Kernel32, handleId: Int): Boolean {
        val handle = kernel32.GetStdHandle(handleId)
        // A missing or invalid handle counts as not redirected, so that stream is replaced by the
        // console or NUL.
        if (handle == null || handle == WinBase.INVALID_HANDLE_VALUE) return false
        val type = kernel32.GetFileType(handle)
        // Handles that are not character devices (pipe, disk, etc.) are considered redirected
        return type != FILE_TYPE_CHAR
    }

    private fun tryRedirectInput(path: String, setter: (InputStream) -> Unit): Boolean {
        return try {
            setter(FileInputStream(path))
            true
        } catch (e: Exception) { false }
    }

    private fun tryRedirectOutput(path: String, setter: (PrintStream) -> Unit): Boolean {
        return try {
            // Autoflush is on so each println reaches the console immediately, encoded as UTF-8.
            setter(PrintStream(FileOutputStream(path), true, Charsets.UTF_8.name()))
            true
        } catch (e: Exception) { false }
    }
}
