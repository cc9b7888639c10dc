package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange
import kotlinx.coroutines.flow.StateFlow
import java.net.InetAddress

/** Options set by the user of the OpenSSH integration; null keeps the default. */
interface OpenSshConfig {
  val dynamicForwardingPortRangeOverride: StateFlow<PortRange?>

  val sshExecutableOverride: StateFlow<String?>
}

object SshDefaults {
  const val SSH_EXECUTABLE: String = "ssh"

  /** The dynamic and private ports (RFC 6335). */
  val defaultDynamicForwardingPortRange: PortRange = PortRange(49152, 65535)
}

/** A port forwarded from this machine to the remote side. */
data class ForwardedPort(
  val localAddress: InetAddress,
  val localPort: Int,
  val remoteAddress: InetAddress,
  val remotePort: Int,
)
