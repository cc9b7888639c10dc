package com.jetbrains.app.daemon.openssh.askpass

/**
 *  Dependencies that are used by this package.
 *  Required that given dependencies are initialized in the Koin.
 */
internal enum class AskpassKoinDependencies {
  /** Needed for sending interactive messages between main process and the client process */
  SOCKET_PATH,

  /** Needed to map the async SSH sessions that share the same askpass client to separate JB Client sessions */
  UUID,

  /** Stores the paths to the SSH_ASKPASS scripts */
  ASKPASS_EXECUTABLE_LOCATIONS
}
