/*
 * Unit tests, with no daemon or sshd, for three pure pieces: classifyPrompt, which turns an
 * askpass prompt text into an SshPrompt, sshErrorOf, which maps one line of ssh output to an
 * SshError or null, and SshCommandBuilder, which builds the ssh argument list and environment from
 * a ConnectionInfo.
 */
package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.daemon.openssh.askpass.daemonImpl.classifyPrompt
import com.jetbrains.app.daemon.openssh.impl.runner.SshCommandBuilder
import com.jetbrains.app.daemon.openssh.impl.runner.sshErrorOf
import com.jetbrains.app.ssh.SshError
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The rules that the SSH jobs rest on: what ssh asks, what its messages mean, how it is called. */
class SshRulesTest {
  @Test
  fun `prompts are told apart by their text`() {
    val fingerprint = """
      The authenticity of host '[127.0.0.1]:2299 ([127.0.0.1]:2299)' can't be established.
      ED25519 key fingerprint is SHA256:O/k0nO8JC88X0jqAS4o0n76inoIt7IHlLWGkaz4wte0.
      This key is not known by any other names.
      Are you sure you want to continue connecting (yes/no/[fingerprint])? 
    """.trimIndent()
    // The host and the SHA256 fingerprint are pulled out of the prompt text, and the full text is
    // kept as well.
    assertEquals(
      SshPrompt.Fingerprint(fingerprint, "[127.0.0.1]:2299", "SHA256:O/k0nO8JC88X0jqAS4o0n76inoIt7IHlLWGkaz4wte0"),
      classifyPrompt(fingerprint),
    )
    // Both password prompt forms give user@host as the host.
    assertEquals(SshPrompt.Password("me@host's password: ", "me@host"), classifyPrompt("me@host's password: "))
    assertEquals(SshPrompt.Password("(me@host) Password: ", "me@host"), classifyPrompt("(me@host) Password: "))
    // Passphrase takes the key path first and the prompt text second, the reverse of Password.
    assertEquals(SshPrompt.Passphrase("/k/id", "Enter passphrase for key '/k/id': "), classifyPrompt("Enter passphrase for key '/k/id': "))
    // A prompt in none of the known forms falls back to Password with an empty host.
    assertEquals(SshPrompt.Password("Verification code: ", ""), classifyPrompt("Verification code: "))
  }

  @Test
  fun `ssh messages map to errors`() {
    assertEquals(SshError.ConnectionRefused, sshErrorOf("ssh: connect to host 127.0.0.1 port 1: Connection refused"))
    assertEquals(SshError.ConnectionTimeout, sshErrorOf("ssh: connect to host 10.1.1.1 port 22: Connection timed out"))
    assertEquals(SshError.HostUnreachable, sshErrorOf("ssh: connect to host 10.1.1.1 port 22: No route to host"))
    // The hostname and ssh's reason are both extracted.
    assertEquals(SshError.UnresolvedHostname("nohost", "Name or service not known"), sshErrorOf("ssh: Could not resolve hostname nohost: Name or service not known"))
    assertEquals(SshError.AuthenticationError, sshErrorOf("me@127.0.0.1: Permission denied (publickey,password)."))
    // The key path is taken from between the quotes; the mode number is not kept.
    assertEquals(SshError.TooWidePermissions("/k/id"), sshErrorOf("Permissions 0644 for '/k/id' are too open."))
    assertEquals(
      SshError.InaccessibleFile("Identity file", "/k/none", "No such file or directory."),
      sshErrorOf("Warning: Identity file /k/none not accessible: No such file or directory."),
    )
    // Text that matches no rule gives null.
    assertNull(sshErrorOf("hello"))
  }

  @Test
  fun `the command line follows the connection's settings`() {
    val info = ConnectionInfo("h", "me", 2022, listOf("/k/id"), null, false, false, false, null, "/a/askpass", mapOf("A" to "1"), 1500)
    assertEquals(
      "ssh -F none -l me -p 2022 -i /k/id -o IdentityAgent=none -o PasswordAuthentication=no -o KbdInteractiveAuthentication=no " +
        "-o ConnectTimeout=2 -D 127.0.0.1:5000 -tt h echo hi",
      SshCommandBuilder().buildExecCommand("ssh", info, listOf("echo", "hi"), listOf("/k/id"), 5000, true).joinToString(" "),
    )
    // The connection's environment, the extra map and SSH_ASKPASS set to the connection's askpass
    // path are merged into one map.
    assertEquals(mapOf("A" to "1", "B" to "2", "SSH_ASKPASS" to "/a/askpass"), SshCommandBuilder().buildEnvironment(info, mapOf("B" to "2")))
  }
}
