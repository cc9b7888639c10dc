/*
 * Hands out a free local port within a range as a handle whose release frees it again.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.network.PortRange
import java.net.InetAddress

interface DynamicPortAllocator {
  suspend fun getNextAvailable(localAddress: InetAddress, portRange: PortRange): Port

  interface Port {
    val port: Int

    suspend fun release()
  }
}
