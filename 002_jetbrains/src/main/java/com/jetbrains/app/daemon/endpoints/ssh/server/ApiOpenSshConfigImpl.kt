/*
 * Supplies an OpenSshConfig whose dynamic-forwarding port range and ssh executable overrides are
 * both fixed at null, exposed only through the read-only StateFlow type.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.network.PortRange

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ApiOpenSshConfigImpl : OpenSshConfig {
  override val dynamicForwardingPortRangeOverride: StateFlow<PortRange?> = MutableStateFlow(null)

  override val sshExecutableOverride: StateFlow<String?> = MutableStateFlow(null)
}
