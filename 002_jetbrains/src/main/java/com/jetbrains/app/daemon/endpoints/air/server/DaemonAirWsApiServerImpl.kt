/*
 * Streams the local tool list to a client over a channel. Each time the IDE query yields a new
 * value, the tools are listed again, mapped to the shared `Tool` type and sent, skipping lists
 * equal to the last one sent.
 */
package com.jetbrains.app.daemon.endpoints.air.server

import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.daemon.endpoints.air.server.ws.DaemonAirWsApiServer
import com.jetbrains.app.daemon.endpoints.air.shared.ws.Tool
import com.jetbrains.app.daemon.tools.listTools
import fleet.kernel.rete.asValuesFlow
import fleet.kernel.rete.query
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class DaemonAirWsApiServerImpl(
    val context: CoroutineContext
) : DaemonAirWsApiServer {
    override suspend fun localTools(outgoing: SendChannel<List<Tool>>) {
        // The whole query and collection run in the injected `context`, not the caller's.
        withContext(context) {
            query {
                IntellijIde.all()
            }.asValuesFlow()
                // Re-list the local tools whenever the set of known IDEs changes
                .map {
                    // The emitted IDE value is ignored and the tools are listed afresh each time.
                    listTools().map { it.toApi() }
                }.distinctUntilChanged()
                .collect(outgoing::send)
        }
    }
}

/**
 * Converts a daemon tool into the shared `Tool` by copying five fields.
 */
private fun com.jetbrains.app.daemon.tools.Tool.toApi() = Tool(
    family = family,
    displayName = displayName,
    version = version,
    productCode = productCode,
    displayVersion = displayVersion
)
