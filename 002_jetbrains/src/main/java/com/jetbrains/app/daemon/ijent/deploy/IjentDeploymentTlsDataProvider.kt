/*
 * Supplies stdin bytes for the deploy session from the serialized TLS server data, or null when
 * the context carried none.
 */
package com.jetbrains.app.daemon.ijent.deploy

import com.jetbrains.app.daemon.ijent.TlsServerData
import com.jetbrains.app.daemon.ssh.deploy.SshDeployStdinDataProvider

class IjentDeploymentTlsDataProvider(
    private val tlsServerData: TlsServerData?
) : SshDeployStdinDataProvider {
    override suspend fun getStdinData(): ByteArray? {
        return tlsServerData?.serializeTlsText()
    }
}
