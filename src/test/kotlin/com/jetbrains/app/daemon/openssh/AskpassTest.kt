package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.daemon.endpoints.ssh.server.ApiOpenSshConfigImpl
import com.jetbrains.app.daemon.endpoints.ssh.server.WebSocketPromptHandler
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptAnswer
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptError
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.askpass.daemonImpl.DaemonAskpassHandler
import com.jetbrains.app.daemon.openssh.impl.SshConnectionServiceImpl
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import kotlin.io.path.createTempDirectory
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Test

/**
 * ssh's prompts through SSH_ASKPASS to the askpass handler and the connection's prompt handler. The
 * helper here hands the prompt to the handler over a socket of the test, as the bundle's helper and
 * `/internal/sshAskpass` do in the daemon (that route is mounted with the internal API).
 */
class AskpassTest {
  @Test
  fun `host key and password prompts are answered through the prompt handler, a cancel fails the login`() = runBlocking {
    val dir = createTempDirectory("askpass-test")
    val socket = dir.resolve("askpass.sock")
    val helper = dir.resolve("askpass")
    helper.writeText(
      """
      #!/bin/sh
      exec python3 -c 'import os, socket, sys
      s = socket.socket(socket.AF_UNIX)
      s.connect(os.environ["ASKPASS_TEST_SOCKET"])
      s.sendall((os.environ["TB_ASKPASS_SESSION_ID"] + "\n" + " ".join(sys.argv[1:])).encode())
      s.shutdown(socket.SHUT_WR)
      sys.stdout.write(s.makefile().read())' "${'$'}@"
      """.trimIndent()
    )
    helper.setPosixFilePermissions(PosixFilePermissions.fromString("rwxr-xr-x"))
    val scope = CoroutineScope(Dispatchers.IO)
    val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket))
    val handler = DaemonAskpassHandler()
    scope.launch {
      runCatching {
        while (true) server.accept().use { client ->
          val (sessionId, prompt) = client.readText().split("\n", limit = 2)
          client.write(ByteBuffer.wrap(((handler.handleAskpass(sessionId, prompt) ?: "") + "\n").toByteArray()))
        }
      }
    }
    val prompts = WebSocketPromptHandler()
    val passwordActions = ArrayDeque(listOf("answer", "cancel"))
    val authErrors = mutableListOf<PromptError.AuthError>()
    scope.launch {
      prompts.getSshEvents().collect { event ->
        when (val request = (event as? PromptEvent.PromptRequestEvent)?.request) {
          is PromptRequest.FingerprintPrompt -> prompts.processResponse(PromptResponse(request.promptId, PromptAnswer.FingerprintAnswer(true)))
          is PromptRequest.PasswordPrompt ->
            prompts.processResponse(PromptResponse(request.promptId, PromptAnswer.AuthAnswer(passwordActions.removeFirst(), PASSWORD)))
          else -> (event as? PromptEvent.PromptErrorEvent)?.let { authErrors += it.error as PromptError.AuthError }
        }
      }
    }
    TestSshd().use { sshd ->
      sshd.trustHostKey(false)
      val service = SshConnectionServiceImpl(AskpassServiceInfo("$helper", mapOf("ASKPASS_TEST_SOCKET" to "$socket")), scope)
      val target = ConnectionInfo("127.0.0.1", PASSWORD_USER, sshd.port, null, "${sshd.clientConfig}", true, false, true, null, null, null, null)
      val connection = service.connect(ApiOpenSshConfigImpl(), prompts, target)
      withTimeout(30.seconds) {
        val process = connection.executeCommand(arrayOf("echo logged in"), false, false, false)
        assertEquals("logged in\n", process.getByteOutput().toList().joinToString("") { it.decodeToString() })
        assertEquals(0, process.awaitFinished())

        val cancelled = connection.executeCommand(arrayOf("echo never"), false, false, false)
        assertEquals(255, cancelled.awaitFinished())
        assertTrue(passwordActions.isEmpty())
        assertEquals(cancelled.sessionId, authErrors.single().sessionId)
      }
    }
    scope.cancel()
    server.close()
  }
}
