/*
 * Identifies a process by connection handle plus process id; data class equality lets it serve as
 * a map key.
 */
package com.jetbrains.app.daemon.endpoints.ssh.server

internal data class ProcessContextKey(
    val connectionHandle: String,
    val processId: String,
) {
    /**
     * Builds the key from a stored command record's two identifiers.
     */
    constructor(entity: SshCommandRecordEntity) : this(
        connectionHandle = entity.connectionHandle,
        processId = entity.processId,
    )
}
