/*
 * Serves the daemon's JCP URL endpoint by reading and writing the base URL through the injected
 * JcpHandler.
 */
package com.jetbrains.app.daemon.endpoints.jcp.server

import com.jetbrains.app.daemon.auth.jcp.JcpHandler
import com.jetbrains.app.daemon.endpoints.jcp.shared.model.JcpUrl

class DaemonJcpApiServerImpl(private val handler: JcpHandler) : DaemonJcpApiServer {

    override suspend fun getJcpUrl(): JcpUrl {
        val url = handler.getBaseUrl()
        // Fetched beforehand so the builder's own url property does not shadow the value.
        return JcpUrl { this.url = url }
    }

    override suspend fun setJcpUrl(request: JcpUrl) {
        handler.setBaseUrl(request.url)
    }
}
