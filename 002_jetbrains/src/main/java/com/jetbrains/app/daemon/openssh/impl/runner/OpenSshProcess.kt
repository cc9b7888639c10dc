package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ForwardedPort
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.ssh.SshError
import com.jetbrains.app.ssh.SshProcess
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Instant
import kotlin.time.toKotlinInstant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One running `ssh`, started at construction. Its stdout is handed on only as fast as it is read,
 * so a run counts as finished once ssh has exited and its whole output has been taken (or the run
 * was closed); stderr is kept until read. [events] replays every event and ends with the run.
 */
class OpenSshProcess(
    val sessionId: String,
    private val cmd: Array<String>,
    val promptHandler: SshPromptHandler,
    override val dynamicForwardingPort: Int?,
    val localForwardedPorts: List<ForwardedPort>,
    processBuilder: ProcessBuilder,
    sshAgentConflict: SshError.SshAgentConflict?,
    private val scope: CoroutineScope,
) : SshProcess {
    private val process: Process = processBuilder.start()
    private val output = Channel<ByteArray>()
    private val errors = Channel<String>(Channel.UNLIMITED)
    private val exitCode = CompletableDeferred<Int>()
    private val eventLog = MutableStateFlow(emptyList<SshEvent>() to false)

    val pid: Long = process.pid()

    val startInstant: Instant? = process.info().startInstant().orElse(null)?.toKotlinInstant()

    /** Every event of this run from its start; completes when the run has finished. */
    val events: Flow<SshEvent> = flow {
        var sent = 0
        eventLog.first { (events, done) ->
            events.drop(sent).forEach { emit(it) }
            sent = events.size
            done
        }
    }

    init {
        running[sessionId] = this
        sshAgentConflict?.let { report(it) }
        val stdout = scope.launch(Dispatchers.IO) {
            try {
                process.inputStream.use { input ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.send(buffer.copyOf(count))
                    }
                }
            } catch (e: Exception) {
                // The run was closed while output was pending: the rest is dropped.
            } finally {
                output.close()
            }
        }
        val stderr = scope.launch(Dispatchers.IO) {
            process.errorStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    errors.trySend(line)
                    sshErrorOf(line)?.let { error ->
                        report(error)
                        if (error == SshError.AuthenticationError) promptHandler.reportError(sessionId, line)
                    }
                }
            }
            errors.close()
        }
        scope.launch {
            val code = process.onExit().await().exitValue()
            stdout.join()
            stderr.join()
            running.remove(sessionId, this@OpenSshProcess)
            try {
                promptHandler.onAuthSessionClose(sessionId)
            } finally {
                eventLog.update { it.first to true }
                exitCode.complete(code)
            }
        }
    }

    private fun report(error: SshError) {
        eventLog.update { (events, done) -> events + SshEvent.SshErrorEvent(error) to done }
    }

    override suspend fun awaitFinished(): Int = exitCode.await()

    override fun isFinished(): Boolean = exitCode.isCompleted

    /** Stops ssh (SIGTERM, or SIGKILL when [forcefully]) and drops the output nobody has read. */
    override fun close(forcefully: Boolean) {
        if (forcefully) process.destroyForcibly() else process.destroy()
        output.cancel()
    }

    fun closeInput() {
        process.outputStream.close()
    }

    override suspend fun consumeInput(input: InputStream) = withContext(Dispatchers.IO) {
        val stdin = process.outputStream
        val buffer = ByteArray(BUFFER_SIZE)
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            stdin.write(buffer, 0, count)
            stdin.flush()
        }
    }

    override fun getByteOutput(): Flow<ByteArray> = output.receiveAsFlow()

    override fun getErrorOutput(): Flow<String> = errors.receiveAsFlow()

    override fun toString(): String = "OpenSshProcess($sessionId, pid=$pid, ${cmd.joinToString(" ")})"

    companion object {
        private val running = ConcurrentHashMap<String, OpenSshProcess>()

        /** The running ssh whose askpass session id ([SshContext.id]) is [sessionId]. */
        fun findBySessionId(sessionId: String): OpenSshProcess? = running[sessionId]
    }
}

private val hostError = Regex("""ssh: connect to host (\S+) port \d+: (.+)""")
private val unresolved = Regex("""ssh: Could not resolve hostname (\S+): (.+)""")
private val tooOpen = Regex("""Permissions \S+ for '(.+)' are too open\.""")
private val inaccessible = Regex("""(?:Warning: )?(Identity file|Can't open user config file) (.+?)(?: not accessible)?: (.+)""")

/** What an ssh message on stderr tells, or null for any other line. */
internal fun sshErrorOf(line: String): SshError? {
    hostError.matchEntire(line)?.let { match ->
        val reason = match.groupValues[2]
        return when {
            "refused" in reason -> SshError.ConnectionRefused
            "timed out" in reason -> SshError.ConnectionTimeout
            else -> SshError.HostUnreachable
        }
    }
    unresolved.matchEntire(line)?.let { return SshError.UnresolvedHostname(it.groupValues[1], it.groupValues[2]) }
    tooOpen.matchEntire(line)?.let { return SshError.TooWidePermissions(it.groupValues[1]) }
    inaccessible.matchEntire(line)?.let { return SshError.InaccessibleFile(it.groupValues[1], it.groupValues[2], it.groupValues[3]) }
    return when {
        "Permission denied (" in line -> SshError.AuthenticationError
        // ssh does not name the host in this line.
        line == "Host key verification failed." -> SshError.HostKeyVerificationFailed("")
        "administratively prohibited" in line -> SshError.ForwardingProhibited
        else -> null
    }
}

/**
 * 16 * 1024 = 16384 bytes, visible only inside this file.
 */
private const val BUFFER_SIZE = 16 * 1024
