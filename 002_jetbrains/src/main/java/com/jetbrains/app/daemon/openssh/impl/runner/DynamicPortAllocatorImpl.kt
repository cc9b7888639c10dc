/*
 * Adapts AvailablePortFinder to DynamicPortAllocator: each request asks the finder for the next
 * available port in the range and wraps the returned handle, so port reads and release pass
 * straight through to it.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.network.AvailablePortFinder
import com.jetbrains.app.network.PortRange
import java.net.InetAddress

class  DynamicPortAllocatorImpl: DynamicPortAllocator {

  override suspend fun getNextAvailable(localAddress: InetAddress, portRange: PortRange): DynamicPortAllocator.Port {
    val port = AvailablePortFinder.getNextAvailable(localAddress, portRange)
    return PortImpl(port)
  }

  class PortImpl(private val availablePortFinderPort: AvailablePortFinder.Port) : DynamicPortAllocator.Port {
    override suspend fun release() {
      availablePortFinderPort.release()
    }

    override val port: Int
      get() = availablePortFinderPort.port
  }

}
