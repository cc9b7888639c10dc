package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.daemon.TEST_USER
import java.net.InetAddress
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteRecursively
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The users that log in by key and by password (made by `.ci/run`). */
const val KEY_USER = "sshkeytest"
const val PASSWORD_USER = "sshpwtest"
const val PASSWORD = "sshpw-Test-1"

private fun exec(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.toList() }

/**
 * An sshd of its own on a free loopback port with a throw-away host key: [KEY_USER] logs in with
 * [userKey] (readable by [TEST_USER], who runs ssh), [PASSWORD_USER] with [PASSWORD]. [clientConfig]
 * is the ssh configuration to use.
 */
class TestSshd : AutoCloseable {
  private val dir: Path = createTempDirectory("sshd-test")
  val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
  val userKey: Path = dir.resolve("user_key")
  val clientConfig: Path = dir.resolve("ssh_config")
  private val knownHosts = dir.resolve("known_hosts")
  private val log = dir.resolve("sshd.log")
  private val process: Process

  init {
    exec("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/host_key")
    exec("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$userKey")
    dir.resolve("sshd_config").writeText(
      """
      ListenAddress 127.0.0.1
      Port $port
      HostKey $dir/host_key
      PidFile none
      UsePAM no
      StrictModes no
      PasswordAuthentication yes
      KbdInteractiveAuthentication no
      AuthorizedKeysFile $dir/user_key.pub
      """.trimIndent()
    )
    clientConfig.writeText("UserKnownHostsFile $knownHosts\nStrictHostKeyChecking ask\nNumberOfPasswordPrompts 1\n")
    trustHostKey(true)
    exec("chmod", "755", "$dir")
    exec("chown", TEST_USER, "$userKey", "$knownHosts")
    Path.of("/run/sshd").createDirectories()
    process = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "$dir/sshd_config").redirectErrorStream(true).redirectOutput(log.toFile()).start()
    while ("Server listening" !in log.readText()) {
      check(process.isAlive) { "sshd did not start: ${log.readText()}" }
      Thread.sleep(50)
    }
  }

  /** Writes the host key into the client's known hosts, or empties them so that ssh asks. */
  fun trustHostKey(trust: Boolean) {
    val hostKey = dir.resolve("host_key.pub").readText().substringBeforeLast(' ')
    knownHosts.writeText(if (trust) "[127.0.0.1]:$port $hostKey\n" else "")
  }

  @OptIn(ExperimentalPathApi::class)
  override fun close() {
    process.destroy()
    process.waitFor()
    dir.deleteRecursively()
  }
}

/** Reads this socket to its end (the JDK's channel streams would lock it for reading and writing). */
fun SocketChannel.readText(): String {
  val output = ByteArrayOutputStream()
  val buffer = ByteBuffer.allocate(4096)
  while (read(buffer.clear()) >= 0) output.write(buffer.array(), 0, buffer.position())
  return output.toString()
}
