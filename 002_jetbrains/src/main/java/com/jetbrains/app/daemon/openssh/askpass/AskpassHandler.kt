package com.jetbrains.app.daemon.openssh.askpass

/**
 * Implements user interactions requested by the SSH client.
 *
 * This interface makes it possible to utilize different technologies for communicating with the user to the SSH client.
 *
 * New handlers can be implemented if needed.
 */
internal interface AskpassHandler {
  /**
   * Suspends; sessionId tells apart SSH sessions that share one askpass client.
   */
  suspend fun handleAskpass(sessionId: String, askpass: String): String?
}
