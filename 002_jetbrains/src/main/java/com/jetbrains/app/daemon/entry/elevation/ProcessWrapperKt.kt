/*
 * Starts the daemon process only when privileges are acceptable and returns null otherwise. On
 * Windows, an unsafe elevation leads to a de-elevated launch instead of a refusal; on other
 * systems it is refused. A direct launch is wrapped with its PID and a future completed with the
 * exit code.
 */
@file:JvmName("ProcessWrapperKt")

package com.jetbrains.app.daemon.entry.elevation

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import com.jetbrains.app.os.Os
import java.util.concurrent.CompletableFuture

private val LOG = Logger.tag("elevation")

internal fun startWithSafePrivileges(processBuilder: ProcessBuilder): ProcessWrapper? {
    if (Os.isWindows && !ElevatedPrivilegeCheck.isSafeToRunWithCurrentPrivileges()) {
        val process = WindowsDeElevation.startDeElevated(processBuilder) ?: run {
            LOG.error("Failed to start de-elevated daemon process")
            return null
        }
        return process
    }

    // On Windows this check runs a second time whenever the first one passed.
    if (!ElevatedPrivilegeCheck.isSafeToRunWithCurrentPrivileges()) {
        LOG.error("Refusing to run with unsafe elevated privileges")
        return null
    }

    val process = processBuilder.start()

    return ProcessWrapper(
        pid = process.pid(),
        onExit = CompletableFuture<Int>().also {
            process
                .onExit()
                .handle { process, t ->
                    if (t != null) {
                        LOG.error("Daemon process failed to start", t)
                        it.completeExceptionally(t)
                    } else {
                        // exitValue is available here because onExit completes only after the
                        // process has ended.
                        it.complete(process.exitValue())
                    }
                }
        },
    )
}
