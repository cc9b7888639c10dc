/*
 * Declares the channel-based test API: one call only writes server statuses, one only reads client
 * statuses, and one reads and writes both at once.
 */
package com.jetbrains.app.daemon.endpoints.test.server.ws

import com.jetbrains.app.daemon.endpoints.test.shared.ws.TestClientStatus
import com.jetbrains.app.daemon.endpoints.test.shared.ws.TestServerStatus

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

public interface DaemonTestWsApiServer {

    public suspend fun serverStatus(outgoing: SendChannel<TestServerStatus>)

    public suspend fun clientStatus(incoming: ReceiveChannel<TestClientStatus>)

    public suspend fun status(
        incoming: ReceiveChannel<TestClientStatus>,
        outgoing: SendChannel<TestServerStatus>
    )
}
