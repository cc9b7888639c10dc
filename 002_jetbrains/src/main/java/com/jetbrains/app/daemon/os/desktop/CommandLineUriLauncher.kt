/*
 * Runs an external command with the URI appended as its last argument, and turns any failure into
 * an IOException with diagnostics. openUri calls CommandRunner, and on a thrown error or a
 * non-zero exit it hands off to throwWithDiagnostic, which builds the message with formatOutput.
 */
package com.jetbrains.app.daemon.os.desktop

import com.jetbrains.app.daemon.os.process.CommandRunner
import com.jetbrains.app.daemon.uri.handler.shared.debugInfo
import java.io.IOException
import java.net.URI
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Throws [IOException] when the command fails to run or exits with a non-zero code.
 *   The exception message includes captured stdout+stderr output.
 */
internal object CommandLineUriLauncher {
    suspend fun openUri(
        command: List<String>,
        uri: URI,
        configure: (ProcessBuilder) -> Unit = {},
    ) {
        val commandResult = try {
            // toASCIIString percent-encodes non-ASCII characters, so the command gets a plain
            // ASCII argument.
            CommandRunner.runCapturingOutput(command + uri.toASCIIString(), configure)
        } catch (t: Throwable) {
            // On cancellation this rethrows CancellationException, so cancellation is not wrapped
            // as an IOException.
            coroutineContext.ensureActive()
            throwWithDiagnostic(uri, "", null, cause = t)
        }
        if (commandResult.exitCode == 0) return
        // If reading the output failed, an empty string is used and the read error is attached as
        // suppressed.
        throwWithDiagnostic(uri, commandResult.output.getOrElse { "" }, commandResult.output.exceptionOrNull(), commandResult.exitCode)
    }

    private fun throwWithDiagnostic(uri: URI, output: String, outputReadError: Throwable?, exitCode: Int? = null, cause: Throwable? = null): Nothing {
        val baseMessage = buildString {
            append("Failed to open URI ${uri.debugInfo()}")
            if (exitCode != null) append(". Exit code: $exitCode")
        }
        val formattedOutput = formatOutput(output)
        val message = if (formattedOutput != null) {
            "$baseMessage. Standard out/err:\n$formattedOutput"
        } else {
            baseMessage
        }
        throw IOException(message, cause).apply {
            if (outputReadError != null) addSuppressed(outputReadError)
        }
    }

    /**
     * Blank output yields null, so the message gets no output section; "a\nb" becomes "> a\n> b".
     */
    private fun formatOutput(output: String): String? =
        output.takeIf { it.isNotBlank() }?.lineSequence()?.joinToString("\n") { "> $it" }

}
