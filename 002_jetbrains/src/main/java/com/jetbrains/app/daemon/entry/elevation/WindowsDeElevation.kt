/*
 * Launches a Windows process under a token from openTokenHandles by passing it to
 * CreateProcessWithTokenW, and hands back a ProcessWrapper holding the PID and a future for the
 * exit code. startDeElevated builds four inputs from the ProcessBuilder: an absolute executable
 * path, a quoted command line, a sorted UTF-16 environment block and stdio handles. Token handles
 * are opened first and stdio handles second, and use blocks close both when startDeElevated
 * returns. Only the process handle outlives the call; the exit-code future owns it and closes it.
 * quoteArg and closeIfNotNull are top-level helpers.
 */
package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.ptr.IntByReference
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.io.path.absolutePathString

private val LOG: Logger = Logger.tag("elevation")

object WindowsDeElevation {
    // Win32 flag values for CreateProcessWithTokenW; CREATE_UNICODE_ENVIRONMENT matches the
    // UTF-16LE block from buildEnvironmentBlock.
    private const val LOGON_WITH_PROFILE = 0x00000001
    private const val CREATE_UNICODE_ENVIRONMENT = 0x00000400

    private val kernel32 = Kernel32.INSTANCE

    // Every failure path logs and returns null instead of throwing.
    fun startDeElevated(processBuilder: ProcessBuilder): ProcessWrapper? {
        LOG.info("Preparing to launch a de-elevated process")
        val cmdLine = buildCommandLine(processBuilder)
        val executable = processBuilder.command().firstOrNull()?.let {
            // A relative command resolves against this JVM's working directory, not
            // processBuilder.directory(), so "bin\tool.exe" becomes an absolute path under the
            // current directory.
            Path.of(it).normalize().absolutePathString()
        }
        if (executable == null) {
            LOG.error(
                "De-elevation failed: cannot get executable from the ProcessBuilder, " +
                        "command=${processBuilder.command().joinToString()}"
            )
            return null
        }
        val advapi32 = Native.load("advapi32", DeElevationAdvapi32::class.java)

        openTokenHandles(advapi32)?.use { tokenHandles ->
            val stdioHandles = openStdioHandles(advapi32, tokenHandles.stdioToken, processBuilder) ?: run {
                LOG.error("De-elevation failed: failed to open stdio handles")
                return null
            }

            stdioHandles.use { stdio ->
                val si = WinBase.STARTUPINFO()
                // STARTF_USESTDHANDLES makes the child use the three handles set below for its
                // stdio.
                si.dwFlags = WinBase.STARTF_USESTDHANDLES
                si.hStdInput = stdio.stdin
                si.hStdOutput = stdio.stdout
                si.hStdError = stdio.stderr
                val pi = WinBase.PROCESS_INFORMATION()

                // A null directory passes null, so the child starts in this process's current
                // directory.
                val currentDirectory = processBuilder.directory()?.canonicalPath
                LOG.info(
                    "Spawning non-elevated process " +
                            "(applicationName=$executable, cmdLine=$cmdLine, currentDirectory=$currentDirectory)"
                )

                val success = advapi32.CreateProcessWithTokenW(
                    tokenHandles.processCreationToken,
                    LOGON_WITH_PROFILE,
                    WString(executable),
                    WString(cmdLine),
                    CREATE_UNICODE_ENVIRONMENT,
                    buildEnvironmentBlock(processBuilder.environment()),
                    currentDirectory?.let { WString(it) },
                    si,
                    pi
                )
                if (!success) {
                    LOG.error("De-elevation failed: CreateProcessWithTokenW() failed, error=${kernel32.GetLastError()}")
                    return null
                }
                // Only hProcess is used later, so the thread handle is closed here rather than
                // leaked.
                pi.hThread.closeIfNotNull()
                val pid = pi.dwProcessId
                val hProcess = pi.hProcess
                LOG.info("Successfully de-elevated: spawned non-elevated process (PID=$pid)")

                // Waits for the process to exit and yields its exit code; the process handle is closed afterwards
                val resultFuture = CompletableFuture.supplyAsync {
                    // A thrown error() completes the future exceptionally, and finally closes
                    // hProcess on every path; the wait blocks a pool thread until the child exits.
                    try {
                        val waitResult = kernel32.WaitForSingleObject(hProcess, WinBase.INFINITE)
                        if (waitResult == WinBase.WAIT_FAILED) {
                            error("WaitForSingleObject failed, error=${kernel32.GetLastError()}")
                        }
                        val exitCode = IntByReference()
                        if (!kernel32.GetExitCodeProcess(hProcess, exitCode)) {
                            error("GetExitCodeProcess failed, error=${kernel32.GetLastError()}")
                        }
                        exitCode.value
                    } finally {
                        kernel32.CloseHandle(hProcess)
                    }
                }
                // Returning here leaves both use blocks, which closes the stdio and token handles.
                return ProcessWrapper(pid.toLong(), resultFuture)
            }
        } ?: run {
            // The use block always returns from the function, so this runs only when
            // openTokenHandles yields null.
            LOG.error("De-elevation failed: failed to open token handles")
            return null
        }
    }

    private fun buildCommandLine(processBuilder: ProcessBuilder): String {
        // Each argument goes through quoteArg and the results are joined by single spaces, e.g.
        // ["C:\a b\x.exe", "-v"] gives "C:\a b\x.exe" in quotes followed by -v.
        return processBuilder.command().joinToString(" ") { arg ->
            quoteArg(arg)
        }
    }

    private fun buildEnvironmentBlock(env: Map<String, String>): Memory {
        val sb = StringBuilder()
        // Each entry becomes key=value plus NUL, sorted case-insensitively, and the extra NUL
        // below ends the block, so {PATH=a, Home=b} gives Home=b NUL PATH=a NUL NUL.
        for ((key, value) in env.toSortedMap(String.CASE_INSENSITIVE_ORDER)) {
            sb.append("$key=$value\u0000")
        }
        sb.append("\u0000")
        val bytes = sb.toString().toByteArray(Charsets.UTF_16LE)
        val memory = Memory(bytes.size.toLong())
        memory.write(0, bytes, 0, bytes.size)
        return memory
    }
}

/**
 * An argument with no space, tab or quote is returned as is. Otherwise it is wrapped in quotes,
 * with quotes and backslashes escaped as the loop shows.
 */
fun quoteArg(arg: String): String {
    if (arg.isEmpty()) {
        return "\"\""
    }
    if (!arg.contains(' ') && !arg.contains('"') && !arg.contains('\t')) {
        return arg
    }
    val sb = StringBuilder("\"")
    var i = 0
    while (i < arg.length) {
        if (arg[i] == '\\') {
            var backslashes = 0
            while (i < arg.length && arg[i] == '\\') {
                backslashes++
                i++
            }
            // Trailing backslashes are doubled so the closing quote stays unescaped: C:\x y\
            // becomes "C:\x y\\".
            if (i == arg.length) {
                // backslashes at the end, need to be escaped before the closing quote
                repeat(backslashes * 2) { sb.append('\\') }
            } else if (arg[i] == '"') {
                // need to be escaped before the quote
                repeat(backslashes * 2) { sb.append('\\') }
                sb.append("\\\"")
                i++
            } else {
                // Backslashes not followed by a quote are copied unchanged.
                repeat(backslashes) { sb.append('\\') }
            }
        } else if (arg[i] == '"') {
            sb.append("\\\"")
            i++
        } else {
            sb.append(arg[i])
            i++
        }
    }
    sb.append('"')
    return sb.toString()
}

fun WinNT.HANDLE?.closeIfNotNull() {
    // A null reference and a handle wrapping a NULL pointer both count as nothing to close.
    if (this != null && this.pointer != Pointer.NULL) {
        Kernel32.INSTANCE.CloseHandle(this)
    }
}

/**
 * On the JVM this wrapper and the extension would both compile to closeIfNotNull(HANDLE) in the
 * same file class, so it needs its own JVM name.
 */
@JvmName("closeHandleIfNotNull")
internal fun closeIfNotNull(handle: WinNT.HANDLE?) = handle.closeIfNotNull()
