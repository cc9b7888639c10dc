@file:JvmName("NativeLauncher")

package com.jetbrains.app.daemon.entry

import com.jetbrains.app.daemon.entry.elevation.ElevatedPrivilegeCheck
import com.jetbrains.app.daemon.entry.elevation.UnixDeElevation
import com.jetbrains.app.daemon.entry.main.daemonMain
import com.jetbrains.app.daemon.entry.satellite.handleUriMain
import com.jetbrains.app.daemon.entry.satellite.SSH_ASKPASS_LAUNCH_ARG
import com.jetbrains.app.daemon.entry.satellite.launcherMain
import com.jetbrains.app.daemon.entry.satellite.sshAskpassMain
import com.jetbrains.app.daemon.entry.satellite.versionMain
import com.jetbrains.app.daemon.info.EXECUTABLE_PROPERTY
import com.jetbrains.app.daemon.info.isRunningAsNativeImage
import com.jetbrains.app.daemon.shared.DaemonExitCode
import com.jetbrains.app.daemon.shared.exitProcess
import com.jetbrains.app.daemon.uri.handler.shared.HANDLE_URI_LAUNCH_ARG
import com.jetbrains.app.os.Os

import java.io.File

/**
 * Native entry point that decides between daemon, satellite, or utility modes.
 * It also wires up the native JNA library lookup relative to the binary layout.
 */
fun main(rawArgs: Array<String>) {
    // Taken before any setup so the start time handed to daemonMain also covers the JNA and
    // console work below.
    val processStartTimeNanos = System.nanoTime()

    // Set JNA library path relative to the binary directory for bundled native libraries. Only a
    // native image bundles them there; on a JVM the binary is `java` and JNA uses its own jar.
    if (isRunningAsNativeImage()) {
        val binaryDir = getBinaryDirectory()
        // Throws IllegalArgumentException and stops startup if the resolved directory is missing.
        require(binaryDir.exists())
        // These properties must be set before JNA is first used, which happens in the console
        // attachment just below. Otherwise JNA loads its native library from elsewhere.
        System.setProperty("jna.boot.library.path", binaryDir.absolutePath)
        System.setProperty("jna.nosys", "true")
        System.setProperty("jna.noclasspath", "true")
        System.setProperty("jna.nounpack", "true")  // Don't let JNA unpack its native library
    }

    // On Windows native image, try to attach to parent console for CLI output
    if (isRunningAsNativeImage()) {
        WindowsConsoleAttachment.tryAttachToParentConsole()
    }

    // Don't skip argument for native images; pass the entire command line through.
    val args = if (isRunningAsNativeImage()) {
        rawArgs
    } else {
        // Outside a native image the first element is skipped. With an empty rawArgs the range
        // 1..-1 is empty, so args is empty too. The skipped element is the start script's path,
        // kept as the running executable.
        rawArgs.firstOrNull()?.let { System.setProperty(EXECUTABLE_PROPERTY, it) }
        rawArgs.sliceArray(1..rawArgs.size - 1)
    }
    // With no arguments the first element is null, which falls through to the launcher. "run" and
    // "--version" never reach the privilege check below.
    when (args.firstOrNull()) {
        "run" -> {
            daemonMain(processStartTimeNanos)
        }

        "--version" -> {
            versionMain(args)
        }

        else -> {
            // Check if we're running elevated on Unix and try to drop privileges before continuing
            if (Os.isUnix() && !ElevatedPrivilegeCheck.isSafeToRunWithCurrentPrivileges()) {
                // An exception during de-elevation also ends the process with the same exit code,
                // so it never continues elevated.
                try {
                    if (!UnixDeElevation.ensureSafePrivileges()) {
                        System.err.println("Refusing to run: failed to ensure safe privileges")
                        exitProcess(DaemonExitCode.DE_ELEVATION_FAILURE)
                    }
                } catch (t: Throwable) {
                    System.err.println("Refusing to run: de-elevation failed with exception: ${t.stackTraceToString()}")
                    exitProcess(DaemonExitCode.DE_ELEVATION_FAILURE)
                }
            }

            // The satellite and launcher modes are reached only after the privilege check has
            // passed or privileges were dropped.
            when (args.firstOrNull()) {
                HANDLE_URI_LAUNCH_ARG -> {
                    handleUriMain(args)
                }

                SSH_ASKPASS_LAUNCH_ARG -> {
                    sshAskpassMain(args)
                }

                else -> {
                    launcherMain(args)
                }
            }
        }
    }
}

private fun getBinaryDirectory(): File {
    // Try to get the path of the native executable using ProcessHandle
    try {
        // The command can be absent or throw on some platforms. Either way the working directory
        // is used instead.
        val command = ProcessHandle.current().info().command().orElse(null)
        if (command != null) {
            val executable = File(command)
            if (executable.exists()) {
                // parentFile is null for a bare file name with no directory part.
                return executable.parentFile ?: File(".")
            }
        }
    } catch (e: Exception) {
        System.err.println("Warning: Could not determine executable path: ${e.message}")
    }

    // Fall back to current working directory
    return File(System.getProperty("user.dir", "."))
}
