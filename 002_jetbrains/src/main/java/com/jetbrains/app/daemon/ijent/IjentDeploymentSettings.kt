/*
 * Describes one IJent deployment: its endpoint, reconnect and shutdown flags, and optional
 * snapshot path and TLS data. asEnv flattens these into string key/value environment entries, with
 * boolean flags written as "true" or "false".
 */
package com.jetbrains.app.daemon.ijent

import java.nio.file.Path

data class IjentDeploymentSettings(
  val endpoint: IjentEndpoint,
  val autoReconnect: Boolean,
  val noShutdownOnDisconnect: Boolean,
  val selfDeleteOnExit: Boolean,
  val localSnapshotPath: Path? = null,
  val tlsServerData: TlsServerData? = null,
  val tlsClientData: TlsClientData? = null,
) {
  fun asEnv(): Map<String, String> = buildMap {
    put(ADDRESS_ENV_NAME, endpoint.listeningAddress)
    // The port key is always present, and only a FixedPort endpoint gets a number; any other
    // endpoint sets it to an empty string.
    if (endpoint is IjentEndpoint.FixedPort) {
      put(PORT_ENV_NAME, endpoint.listeningPort.toString())
    } else {
      put(PORT_ENV_NAME, "")
    }
    // Only whether the server TLS data and the snapshot path are present is encoded here; their
    // contents are not.
    put(TLS_ENV_NAME, (tlsServerData != null).toString())
    put(NO_SHUTDOWN_ON_DISCONNECT_ENV_NAME, noShutdownOnDisconnect.toString())
    put(SELF_DELETE_ON_EXIT_ENV_NAME, selfDeleteOnExit.toString())
    put(USE_LOCAL_SNAPSHOT, (localSnapshotPath != null).toString())
  }

  companion object {
    private const val ADDRESS_ENV_NAME = "IJENT_ADDRESS"
    private const val PORT_ENV_NAME = "IJENT_PORT"
    private const val TLS_ENV_NAME = "IJENT_USE_TLS"
    private const val NO_SHUTDOWN_ON_DISCONNECT_ENV_NAME = "IJENT_NO_SHUTDOWN_ON_DISCONNECT"
    private const val SELF_DELETE_ON_EXIT_ENV_NAME = "IJENT_SELF_DELETE_ON_EXIT"
    private const val USE_LOCAL_SNAPSHOT = "use_local_snapshot"
  }
}
