package com.jetbrains.app.network

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap

/** Ports from [start] to [end], both included. */
data class PortRange(val start: Int, val end: Int)

/**
 * Finds a port that nothing listens on and that this process has not handed out yet. The port is
 * free when found; the holder binds it and calls [Port.release] when done with it.
 */
object AvailablePortFinder {
  private val handedOut = ConcurrentHashMap.newKeySet<Int>()

  interface Port {
    val port: Int

    suspend fun release()
  }

  /** Throws [IllegalStateException] when every port of [range] is taken. */
  fun getNextAvailable(address: InetAddress, range: PortRange): Port {
    for (candidate in range.start..range.end) {
      if (!handedOut.add(candidate)) continue
      if (isFree(address, candidate)) {
        return object : Port {
          override val port = candidate

          override suspend fun release() {
            handedOut.remove(candidate)
          }
        }
      }
      handedOut.remove(candidate)
    }
    throw IllegalStateException("No free port in ${range.start}..${range.end} on $address")
  }

  private fun isFree(address: InetAddress, port: Int): Boolean =
    try {
      ServerSocket().use { it.bind(InetSocketAddress(address, port)); true }
    } catch (e: IOException) {
      false
    }
}
