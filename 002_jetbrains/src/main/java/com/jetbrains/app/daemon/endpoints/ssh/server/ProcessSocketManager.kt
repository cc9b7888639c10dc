/*
 * Exposes an SSH process's streams over two Unix domain sockets per process: one carries stdin in
 * and stdout out, the other carries stderr out. createSocketsForProcess binds both sockets with
 * owner-only permissions. It then launches one IO coroutine per socket, and each accepts clients
 * one at a time while the process is unfinished. For a stdin/stdout client, one child coroutine
 * feeds socket input into the process while another copies process output back, using custom
 * streams so both directions can block at once. The returned cleanup closure closes both servers
 * and deletes the socket files.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.shared.DaemonSocket
import com.jetbrains.app.logger.warn
import com.jetbrains.app.ssh.SshProcess
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.tag
import java.nio.file.attribute.PosixFilePermissions
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

internal class ProcessSocketManager(private val coroutineScope: CoroutineScope) {

    /**
     * Paths are absolute strings for clients; activeStdinReader holds the job reading the current
     * client's input, or null when none is running.
     */
    data class ProcessSockets(
        val processId: String,
        val stdinStdoutSocketPath: String,
        val stderrSocketPath: String,
        val cleanup: () -> Unit,
        val activeStdinReader: AtomicReference<Job?>
    )

    fun createSocketsForProcess(processId: String, process: SshProcess): ProcessSockets {
        /**
         * The -io and -err suffixes keep the two socket names for one process distinct.
         */
        val stdinStdoutSocketPath = Path.of(DaemonSocket.getSuitableSocketPath("$processId-io"))
        val stderrSocketPath = Path.of(DaemonSocket.getSuitableSocketPath("$processId-err"))

        /**
         * A leftover file at the path is removed first, since binding a Unix socket to an existing
         * path fails.
         */
        if (Files.exists(stdinStdoutSocketPath)) Files.delete(stdinStdoutSocketPath)
        if (Files.exists(stderrSocketPath)) Files.delete(stderrSocketPath)
        val stdinStdoutServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        val stderrServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX)

        val stdinStdoutAddress = UnixDomainSocketAddress.of(stdinStdoutSocketPath)
        stdinStdoutServer.bindAndLimitPermissions(stdinStdoutAddress)

        val stderrAddress = UnixDomainSocketAddress.of(stderrSocketPath)
        stderrServer.bindAndLimitPermissions(stderrAddress)

        /**
         * Shared through ProcessSockets so the holder can see which job is currently reading
         * client input.
         */
        val activeStdinReader = AtomicReference<Job?>(null)

        coroutineScope.launch(Dispatchers.IO) {
            try {
                // isFinished is checked only between clients, and accept blocks until a client
                // connects or cleanup closes the server, which throws and ends the loop through
                // the outer catch.
                while (!process.isFinished()) {
                    stdinStdoutServer.accept().use { clientChannel ->
                        val clientInputStream = clientChannel.readStream()
                        val clientOutputStream = clientChannel.writeStream()
                        // coroutineScope waits for both children before use closes the client
                        // channel, so the next accept happens only after this client is fully
                        // served.
                        coroutineScope {
                            val readerJob = launch {
                                try {
                                    clientInputStream.use { process.consumeInput(it) }
                                } catch (e : Exception) {
                                    warn(LOG, "Failed to write input from socket to process ${processId}", e)
                                }
                            }
                            // Completion clears the reference only if it still points at this job,
                            // so an old reader finishing late cannot erase a newer one.
                            activeStdinReader.set(readerJob)
                            readerJob.invokeOnCompletion {
                                activeStdinReader.compareAndSet(readerJob, null)
                            }
                            launch {
                                clientOutputStream.use { output ->
                                    try {
                                        // Bytes go out raw, with no framing or separators, unlike
                                        // the stderr socket.
                                        process.getByteOutput().collect { output.write(it) }
                                    } catch (e: Exception) {
                                        warn(LOG, "Failed to pass output from process ${processId} to socket", e)
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Serving stops silently once accepting or handling a client fails
            }
        }
        coroutineScope.launch(Dispatchers.IO) {
            try {
                while (!process.isFinished()) {
                    // Each stderr client gets the error items as text lines until the flow ends or
                    // writing fails.
                    stderrServer.accept().use { clientChannel ->
                        val clientOutputStream = Channels.newOutputStream(clientChannel)
                        try {
                            clientOutputStream.use { output ->
                                process.getErrorOutput().collect {
                                    // String.toByteArray encodes as UTF-8, and the appended
                                    // newline separates items for the reader.
                                    output.write("$it\n".toByteArray())
                                }
                            }
                        } catch (e: Exception) {
                            warn(LOG, "Failed to pass error from process ${processId} to socket", e)
                        }
                    }
                }
            } catch (e: Exception) {
                // Serving stops silently once accepting or handling a client fails
            }
        }

        return ProcessSockets(
            processId = processId,
            stdinStdoutSocketPath = stdinStdoutSocketPath.toAbsolutePath().toString(),
            stderrSocketPath = stderrSocketPath.toAbsolutePath().toString(),
            cleanup = {
                cleanupSockets(
                    stdinStdoutSocketPath,
                    stderrSocketPath,
                    stdinStdoutServer,
                    stderrServer
                )
            },
            activeStdinReader = activeStdinReader
        )
    }

    private fun cleanupSockets(
        stdinStdoutSocketPath: Path,
        stderrSocketPath: Path,
        stdinStdoutServer: ServerSocketChannel,
        stderrServer: ServerSocketChannel
    ) {
        // runCatching keeps a failing close from skipping the other server and the file deletion;
        // closing also makes a blocked accept throw, stopping the serving loops.
        runCatching { stdinStdoutServer.close() }
        runCatching { stderrServer.close() }
        if (Files.exists(stdinStdoutSocketPath)) {
            Files.delete(stdinStdoutSocketPath)
        }
        if (Files.exists(stderrSocketPath)) {
            Files.delete(stderrSocketPath)
        }
    }
}

private val LOG = Logger.tag("ProcessSocketManager")

/**
 * The socket file exists only after bind, so permissions can be narrowed only afterwards; a
 * failure is logged, not thrown, leaving the socket usable with its default permissions.
 */
private fun ServerSocketChannel.bindAndLimitPermissions(address: UnixDomainSocketAddress) {
  bind(address)

  val perms = PosixFilePermissions.fromString("rwx------")
  try {
    Files.setPosixFilePermissions(address.path, perms)
  } catch (ex: UnsupportedOperationException) {
    LOG.debug("POSIX permissions are not supported on ${address.path}", ex)
  } catch (ex: Exception) {
    LOG.error("Unable to set socket permissions on ${address.path}:", ex)
  }
}

/**
 * Streams over a client's socket that one thread may read while another writes (on JDK 17 the
 * streams of [Channels] hold the channel's lock through a whole blocking read, so stdout would wait
 * for the client's next input). Closing a stream shuts down only its own direction.
 */
private fun SocketChannel.readStream(): InputStream = object : InputStream() {
  // Delegates to the bulk read and masks with 0xff, so byte 0xFF returns 255 rather than -1, and
  // only end of stream yields -1.
  override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

  // A zero-length request returns 0 without touching the channel; otherwise the channel's -1 at
  // end of stream passes through unchanged.
  override fun read(b: ByteArray, off: Int, len: Int): Int = if (len == 0) 0 else read(ByteBuffer.wrap(b, off, len))

  override fun close() {
    runCatching { shutdownInput() }
  }
}

private fun SocketChannel.writeStream(): OutputStream = object : OutputStream() {
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  override fun write(b: ByteArray, off: Int, len: Int) {
    val buffer = ByteBuffer.wrap(b, off, len)
    // One channel write may take fewer bytes than remain, so it repeats until the buffer is
    // drained.
    while (buffer.hasRemaining()) write(buffer)
  }

  override fun close() {
    // shutdownOutput signals end of stream to the client but leaves the input direction open, so
    // the stdin reader keeps working.
    runCatching { shutdownOutput() }
  }
}
