package com.jetbrains.app.daemon.openssh.askpass

import kotlinx.coroutines.CoroutineScope

/**
 * Manages SSH_ASKPASS handler and provides necessary data for setting the handler up for the SSH session.
 */
internal interface AskpassServiceStarter {
  /**
   * Pass the returned environment to ssh so its input requests reach askpassHandler.
   */
  fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassServiceInfo
}
